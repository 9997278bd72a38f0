/*
 * Runs the follow-up steps for a folder after an idle synchronization pass, then completes. The
 * constructor sets the folder's isRegisteredForIdleSync flag and runOperation clears it just
 * before completing. runOperation refreshes the mail selection view for the active folder and
 * marks the initial sync as done. It then does type-specific work: for type 1 it triggers the
 * session-wide folder sync once and, on Gmail, the special-label sync. For the session's sent
 * folder while online it resumes sending, it starts idling when the session supports it, and for
 * types 7 and 3 it purges old drafts.
 */
package managers.mailcorefolderoperations;

import managers.CanaryCoreDraftsManager;
import managers.CanaryCoreSendingManager;
import managers.CanaryCoreTextIndexer;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;

public class CCFolderIdleSynchronizationOperation extends CCFolderBaseOperation {

    public CCFolderIdleSynchronizationOperation(CCFolder f) {
        super(f);
        f.isRegisteredForIdleSync = true;
    }

    public void completeOperation() {
        super.completeOperation();
    }

    public int priority() {
        return 1;
    }

    public void runOperation() {
        if (folder() == null) {
            completeOperation();
            return;
        }
        if (folder().isActive()) {
            CanaryCoreViewManager.kViews().refreshMailSelectionView();
        }
        // doneAllFolderSync is set before synchronizeAllFolders is called, so later idle passes on
        // the same folder object never trigger the session-wide sync again.
        if (folder().type() == 1 && !folder.doneAllFolderSync) {
            folder().doneAllFolderSync = true;
            folder().session().synchronizeAllFolders(folder());
        }
        if (folder().type() == 1 && folder.session().isGmail()) {
            CCFolderSynchronizationManager.kSync().synchronizeGmailSpecialLabelsForFolder(folder);
        }
        folder().setHasCompletedInitialSync(true);
        // Sending resumes only when this folder is the session's sent folder and the session is
        // online.
        if(folder().session() != null && CCNullSafety.nullSafeEquals(folder().session().sent(), folder) && folder().session().isOnline()) {
            CanaryCoreSendingManager.kSender().resume();
        }
        if (this.sessionForOperation() != null && this.sessionForOperation().supportsIdle()) {
            folder().idleIfNeeded();
        }
        if (folder().type() == 7 || folder().type() == 3) {
            CanaryCoreDraftsManager.kDrafts().purgeOldDraftsForSession(folder().session().username());
        }
        // For type 1 the folder is refreshed before queued messages are persisted by the text
        // indexer.
        if (folder().type() == 1) {
            folder().refresh();
            CanaryCoreTextIndexer.kTextIndexer().persistQueuedMessages();
        }
        folder().refreshUnreadCounts();
        folder.isRegisteredForIdleSync = false;
        completeOperation();
    }

    public CCSession sessionForOperation() {
        return this.folder().session();
    }

    public String toString() {
        return "IDLE";
    }
}
