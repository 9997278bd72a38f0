/*
 * Callback receiving one template attachment described as an untyped hash map.
 */
package managers.blocks;

import java.util.HashMap;

public interface CCDownloadTemplateAttachmentBlock {
  public abstract void call (HashMap attachment);
}
