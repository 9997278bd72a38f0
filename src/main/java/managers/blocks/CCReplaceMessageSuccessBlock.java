/*
 * Callback receiving the long mid of the replacement message on success.
 */
package managers.blocks;

public interface CCReplaceMessageSuccessBlock {
  public abstract void call (long mid);
}
