/*
 * No-argument completion callback for a store operation; carries no data.
 */
package managers.blocks;

public interface CCFireStoreCompletionBlock {
  public abstract void call ();
}
