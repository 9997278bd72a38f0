/*
 * Functional callback receiving a query split into its parts: text, folder, sender and recipient
 * lists, filter map, categories, before and after bounds, and the remaining text.
 */
package managers.blocks;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

@FunctionalInterface
public interface CCBreakDownQueryBlock {
  public abstract void call (String query, String folder, ArrayList from, ArrayList to, ConcurrentHashMap filters, String categories, String before, String after, String remaining);
}
