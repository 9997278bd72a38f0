/*
 * Progress callback for message replacement, given current and total counts.
 */
package managers.blocks;

public interface CCReplaceMessageProgressBlock {
  public abstract void call (int current, int total);
}
