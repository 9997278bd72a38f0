/*
 * Callback receiving the error when replacing a message fails.
 */
package managers.blocks;

public interface CCReplaceMessageFailureBlock {
  public abstract void call (Exception error);
}
