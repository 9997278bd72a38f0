/*
 * Callback that takes an exception and one generated compose attachment, and can be written as a
 * lambda.
 */
package objects.search;

import shared.impls.CCComposeAttachmentImplementation;

@FunctionalInterface
public interface CCComposeAttachmentGenerationBlock {
    void call(Exception e, CCComposeAttachmentImplementation att);
}
