/*
 * Callback reporting, as a boolean, whether an import downloaded anything.
 */
package managers.blocks;

public interface CCFireStoreImportBlock {
  public abstract void call (boolean downloaded);
}
