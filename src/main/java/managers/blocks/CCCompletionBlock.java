/*
 * Plain no-argument completion callback, signalling only that work finished.
 */
package managers.blocks;

public interface CCCompletionBlock {
  public abstract void call ();
}
