/*
 * No-argument callback for a dialog's positive choice; it passes no data.
 */
package managers.blocks;

public interface AlertDialogPositiveCallbackBlock {
  public abstract void call ();
}
