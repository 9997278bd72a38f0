/*
 * Callback that receives an attachment and whether its operation succeeded.
 */
package caches.blocks;

import objects.attachments.CCAttachment;

@FunctionalInterface
public interface CCAttachmentCompletionBlock {
    void call(CCAttachment attachment, boolean success);
}
