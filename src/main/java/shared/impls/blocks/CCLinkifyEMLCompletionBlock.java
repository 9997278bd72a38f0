/*
 * Callback receiving a MimeMessage result or the exception that prevented it.
 */
package shared.impls.blocks;

import javax.mail.internet.MimeMessage;

public interface CCLinkifyEMLCompletionBlock {
    void call(MimeMessage message, Exception e);
}
