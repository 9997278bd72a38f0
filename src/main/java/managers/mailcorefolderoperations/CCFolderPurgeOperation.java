/*
 * Removes a folder by unregistering it from the core manager and deleting it from the realm store
 * and from its session. It also asks the main thread to switch the active folder to the session's
 * inbox if the removed folder was active.
 */
package managers.mailcorefolderoperations;

import async.Executor;

import java.lang.ref.WeakReference;

import managers.CanaryCoreActiveManager;

import objects.CCFolder;
import objects.CCSession;

import shared.CCRealm;

public class CCFolderPurgeOperation extends CCFolderBaseOperation {
    public CCFolderPurgeOperation(CCFolder folder) {
        super(folder);
    }

    public int priority() {
        // Priority 9 places this among the last operations in the recorder's ascending sort.
        return 9;
    }

    @Override
    public void runOperation() {
        super.runOperation();

        CanaryCoreActiveManager.kCore().unregisterUniqueFolder(folder);

        WeakReference<CCFolderPurgeOperation> weakOp = new WeakReference<CCFolderPurgeOperation>(this);
        // The active-folder switch is posted to the main thread and may run after the deletions
        // below; it reaches the operation only through a weak reference.
        Executor.executeOnMainThread(() -> {
            CCFolderPurgeOperation is = weakOp.get();
            // set active folder back to inbox
            if (CanaryCoreActiveManager.kCore().isFolderActive(is.folder)) {
                CanaryCoreActiveManager.kCore().setActiveFolderObject(is.folder.session().inbox());
            }
        });

        CCRealm.kRealm().deleteFolder(folder);
        folder.session().attemptToRemoveFolder(folder);

        this.completeOperation();
    }

    @Override
    public CCSession sessionForOperation() {
        return folder.session();
    }

    @Override
    public boolean shouldShowStatusMessage() {
        return true;
    }

    @Override
    public String statusMessage() {
        return "Syncing Folders";
    }

    @Override
    public String toString() {
        return "Deleting";
    }
}
