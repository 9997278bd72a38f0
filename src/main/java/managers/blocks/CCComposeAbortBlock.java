/*
 * Callback run on compose abort, told whether the content stays editable.
 */
package managers.blocks;

public interface CCComposeAbortBlock {
  public abstract void call (boolean editable);
}
