/*
 * Callback receiving a list of read receipt statuses or an error string.
 */
package managers.blocks;

import java.util.ArrayList;

public interface CCReadReceiptsCompletionBlock {
  public abstract void call (ArrayList statuses, String error);
}
