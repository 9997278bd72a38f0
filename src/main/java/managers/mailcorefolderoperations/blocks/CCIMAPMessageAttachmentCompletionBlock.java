/*
 * Callback that receives an Exception and the MIME body part for an attachment.
 */
package managers.mailcorefolderoperations.blocks;

import javax.mail.internet.MimeBodyPart;

public interface CCIMAPMessageAttachmentCompletionBlock {
    void call(Exception error, MimeBodyPart part);
}
