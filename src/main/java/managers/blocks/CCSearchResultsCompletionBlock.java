/*
 * Functional callback delivering a full search outcome: query, mids, threads, metadata, response,
 * remaining text, error, unknown entries and context.
 */
package managers.blocks;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

@FunctionalInterface
public interface CCSearchResultsCompletionBlock {
  public abstract void call (String query, ArrayList mids, ArrayList threads, ConcurrentHashMap metadata, String response, String remaining, String error, ConcurrentHashMap unknown, String context);
}
