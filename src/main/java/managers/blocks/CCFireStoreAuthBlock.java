/*
 * Callback reporting whether an authentication attempt succeeded, as a boolean.
 */
package managers.blocks;

public interface CCFireStoreAuthBlock {
  public abstract void call (boolean success);
}
