/*
 * Functional callback receiving response text, matched mids and a remaining flag.
 */
package managers.blocks;

import java.util.ArrayList;

@FunctionalInterface
public interface CCSearchResponseCompletionBlock {
  public abstract void call (String response, ArrayList mids, boolean remaining);
}
