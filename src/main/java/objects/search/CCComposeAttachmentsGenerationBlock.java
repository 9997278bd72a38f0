/*
 * Callback that takes an exception and a list of generated compose attachments, and can be written
 * as a lambda because it has one method.
 */
package objects.search;

import java.util.ArrayList;

import shared.impls.CCComposeAttachmentImplementation;

@FunctionalInterface
public interface CCComposeAttachmentsGenerationBlock {
    void call(Exception e, ArrayList<CCComposeAttachmentImplementation> att);
}
