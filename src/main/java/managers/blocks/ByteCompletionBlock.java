/*
 * Completion callback passing an exception alongside the resulting byte array.
 */
package managers.blocks;

public interface ByteCompletionBlock {
  public abstract void call (Exception exception, byte[] bytes);
}
