/*
 * Callback that hands a CCComposeBuilderResult to its implementer when invoked.
 */
package objects.blocks;

import objects.CCComposeBuilderResult;

public interface CCComposeBuilderCompletionBlock {

    void call(CCComposeBuilderResult result);
}
