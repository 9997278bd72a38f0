/*
 * Functional callback that receives an Exception and the IMAPNamespace that was resolved.
 */
package managers.mailcorefolderoperations.blocks;

import objects.IMAPNamespace;

@FunctionalInterface
public interface CCIMAPNameSpaceCompletionBlock
{
    void call(Exception error, IMAPNamespace namespace);


}
