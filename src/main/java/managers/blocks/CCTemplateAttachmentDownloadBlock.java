package managers.blocks;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives a downloaded attachment as an untyped ConcurrentHashMap.
 */
public interface CCTemplateAttachmentDownloadBlock {
  public abstract void call (ConcurrentHashMap attachment);
}
