/*
 * Callback that passes a CCOAuthFlowImplementation instance to its implementer when invoked.
 */
package objects.blocks;

import shared.impls.CCOAuthFlowImplementation;

public interface AuthFlowCompletionBlock {

    void call(CCOAuthFlowImplementation imp);
}
