/*
 * Delegate interface notified with a CCAttachment, a file path and a file name.
 */
package objects.blocks;

import objects.attachments.CCAttachment;

public interface CCHTMLParserDelegate {

    void imageAttachmentDidDownload(CCAttachment attachment, String filePath, String fileName);
}
