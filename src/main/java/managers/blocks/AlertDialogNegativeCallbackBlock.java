/*
 * No-argument callback for a dialog's negative choice; it passes no data.
 */
package managers.blocks;

public interface AlertDialogNegativeCallbackBlock {
  public abstract void call ();
}
