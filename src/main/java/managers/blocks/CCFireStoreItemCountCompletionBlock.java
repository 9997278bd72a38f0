/*
 * Callback receiving an item count as a plain int value.
 */
package managers.blocks;

public interface CCFireStoreItemCountCompletionBlock {
  public abstract void call (int count);
}
