/*
 * Callback that receives the CCMessage produced by a folder sync.
 */
package managers.mailcorefolderoperations.blocks;

import objects.CCMessage;

public interface CCIMAPFolderSyncCompletionBlock
{
    void call(CCMessage sync);
}
