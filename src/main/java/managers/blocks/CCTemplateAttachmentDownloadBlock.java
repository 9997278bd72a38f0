package managers.blocks;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives the downloaded attachments as a map from attachment uid to data.
 */
public interface CCTemplateAttachmentDownloadBlock {
  public abstract void call (ConcurrentHashMap<String, byte[]> attachment);
}
