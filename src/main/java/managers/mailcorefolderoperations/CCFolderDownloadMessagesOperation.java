/*
 * Downloads new messages for one folder through the folder's index on the download queue. The
 * constructor marks the folder as registered for server sync, and completion or cancel clears the
 * mark and calls the caller's completion with true or false. After the fetch the operation
 * completes first, then requests another sync if the index still needs fetching. It also syncs
 * pinned threads and, for a folder of type 2, tracked messages and the purge of sent messages.
 */
package managers.mailcorefolderoperations;

import managers.CanaryCoreSendingManager;
import managers.mailcorefolderoperations.blocks.OperationCompletionBlock;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.server.CanaryCoreTrackingManager;

import objects.CCFolder;
import objects.CCSession;

public class CCFolderDownloadMessagesOperation extends CCFolderBaseOperation {

    public OperationCompletionBlock completion;

    public CCFolderDownloadMessagesOperation(CCFolder folder, OperationCompletionBlock completion) {
        super(folder);
        // The folder is marked while the operation is merely queued, not only while it runs.
        this.folder().isRegisteredForServerSync = true;
        this.completion = completion;
    }

    public void cancelOperation() {
        super.cancelOperation();

        if(completion != null) {
            // false signals that the download was cancelled rather than finished.
            completion.call(false);
        }
        this.folder.isRegisteredForServerSync = false;
    }

    public void completeOperation() {
        super.completeOperation();
        this.folder.isRegisteredForServerSync = false;

        if(completion != null) {
            completion.call(true);
        }
    }

    public boolean needsDownloadQueue() {
        return true;
    }

    public int priority() {
        return 3;
    }

    public void runOperation() {
        super.runOperation();

        CCFolderDownloadMessagesOperation refinedOp = this;
        folder.index.fetchWithCompletionBlock((completed) -> {

            // Completing first clears the registration flag before a follow-up sync for the same
            // folder is requested.
            refinedOp.completeOperation();
            if(folder.index.needsFetch()) {
                CCFolderSynchronizationManager.kSync().synchronizeServerContentForFolder(folder, null);
            }
            CanaryCorePinnedThreadsManager.kPinned().synchronizeServerPinnedThreadsForSession(folder().session());

            // sent folder
            if(folder.type() == 2) {
                CanaryCoreTrackingManager.kTrack().synchronizeServerTrackedSession(folder().session());
                CanaryCoreSendingManager.kSender().purgeSentMessages();
            }
        });
    }

    public int secondaryPriority() {
        // An active folder ranks 3 and an inactive one ranks 1 among operations of equal priority.
        return folder.isActive() ? 3 : 1;
    }

    public CCSession sessionForOperation() {
        return folder().session();
    }

    public boolean shouldShowStatusMessage() {
        return true;
    }

    public String statusMessage() {
        return "Syncing Messages";
    }

    public String toString() {
        // Reports the index's current fetch status as the description.
        return folder.index.fetchStatus;
    }
}
