/*
 * Functional callback receiving the reranked results as an untyped list.
 */
package managers.blocks;

import java.util.ArrayList;

@FunctionalInterface
public interface CCRerankBlock {
  public abstract void call (ArrayList results);
}
