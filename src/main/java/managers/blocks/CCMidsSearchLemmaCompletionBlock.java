/*
 * Functional callback receiving the matched mids and lemmas as two hash sets.
 */
package managers.blocks;

import java.util.HashSet;

@FunctionalInterface
public interface CCMidsSearchLemmaCompletionBlock {
  public abstract void call (HashSet mids, HashSet lemmas);
}
