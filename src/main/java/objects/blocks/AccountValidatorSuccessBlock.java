/*
 * Callback that delivers a CCSession object to its implementer when invoked.
 */
package objects.blocks;

import objects.CCSession;

public interface AccountValidatorSuccessBlock {

    void call(CCSession session);
}
