/*
 * Lambda-friendly callback that receives a CCFullContact and an error, in that order.
 */
package managers.blocks;

import managers.CCFullContact;

@FunctionalInterface
public interface CCFullContactCompletionBlock
{
    void call(CCFullContact contact, Exception error);
}
