/*
 * Removes a flag from a set of UIDs in a folder named by path and username, over Exchange or IMAP.
 * Removing SEEN marks the UIDs unread in the local index at construction. The server unread count
 * is raised before the request, and the callback reverts or adjusts it depending on whether the
 * highest modseq moved. The folder's isModifyingFlags is cleared on completion and cancellation,
 * and isConditionSatisfied reports false while it is set or the folder is missing. Pending
 * operations for the same folder and user merge by joining their UID sets. A successful removal
 * also refreshes the folder's status from the server.
 */
package managers.mailcorefolderoperations;

import classes.CCUidSet;

import java.lang.ref.WeakReference;

import javax.mail.Flags;

import managers.CanaryCoreAccountsManager;
import managers.mailcorefolderoperations.blocks.OperationCompletionBlock;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;

import shared.CCLog;

public class CCFolderMessageRemoveFlagOperation extends CCFolderBaseOperation implements CCMergeableOperation {
    String folderPath;
    String session;
    CCUidSet indexSet;
    Flags flag;
    OperationCompletionBlock completionBlock;
    /**
     * Highest modseq when the request starts, compared in the callback to choose between reverting
     * and adjusting the unread count.
     */
    long unreadModseq;
    /**
     * Amount added to the server unread count before the request.
     */
    int unreadIncrement;

    public CCFolderMessageRemoveFlagOperation(String folderPath, String session, CCUidSet indexSet, Flags flag, OperationCompletionBlock completionBlock) {
        super();
        this.folderPath = folderPath;
        this.session = session;
        this.indexSet = indexSet;
        this.flag = flag;
        this.completionBlock = completionBlock;
        if (this.flag.contains(Flags.Flag.SEEN)) {
            CCFolder folder = CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
            if (folder != null) {
                folder.refreshUnreadCounts();
                // Passing true marks the given UIDs unread locally, the reverse of the add-flag
                // operation.
                folder.index.ensureUnread(true, indexSet);
            }
        }
    }


    public boolean isConditionSatisfied() {
        CCFolder folder = CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
        if (folder != null) {
            return !folder.isModifyingFlags;
        }
        return false;
    }

    public boolean canMergeOp(Object op) {
        if (!(op instanceof CCFolderMessageRemoveFlagOperation)) {
            return false;
        }
        CCFolderMessageRemoveFlagOperation rOp = (CCFolderMessageRemoveFlagOperation) op;
        // Merging needs equal folder path and username, and the flags are compared with
        // CCNullSafety.nullOrEquals.
        return CCNullSafety.nullSafeEquals(rOp.folderPath, this.folderPath) && CCNullSafety.nullSafeEquals(rOp.session, this.session) && (CCNullSafety.nullOrEquals(rOp.flag, this.flag));

    }

    public void mergeWithOp(Object op) {
        this.indexSet.addIndexes(((CCFolderMessageRemoveFlagOperation) op).indexSet);
    }

    public void cancelOperation() {
        if (this.completionBlock != null) {
            this.completionBlock.call(false);
            this.completionBlock = null;
        }
        super.cancelOperation();

        CCFolder folder = CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
        if (folder != null) {
            folder.isModifyingFlags = false;
        }
    }

    /**
     * Releases the folder's flag lock and, for SEEN, starts a quick sync; the completion block is
     * left as it is here.
     */
    public void completeOperation() {
        super.completeOperation();
        CCFolder folder = CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
        if (folder != null) {
            folder.isModifyingFlags = false;
            if (this.flag.contains(Flags.Flag.SEEN)) {
                folder.synchronizeQuickly();
            }
        }
        CCLog.d("", "Completed remove flag operation ");
    }


    public int priority() {
        return 5;
    }


    public void runOperation() {
        super.runOperation();
        // The folder is found through the account's folderForPath.
        final CCFolder folder = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session).folderForPath(this.folderPath);

        if (folder == null) {
            if (this.completionBlock != null) {
                this.completionBlock.call(false);
            }
            completeOperation();
            return;
        }
        if (this.flag.contains(Flags.Flag.SEEN)) {
            this.unreadModseq = folder.getHighestModSeq();
            // The increase is the smaller of the UID count and the current unread count; 4 UIDs
            // with 2 unread raises the count by 2 to 4.
            this.unreadIncrement = Integer.min(this.indexSet.size(), folder.serverUnreadEmails());
            folder.setServerUnreadEmails(folder.serverUnreadEmails() + this.unreadIncrement);
            CanaryCoreViewManager.kViews().refreshBadgeCounts();
        }
        if(folder.session().useExchange){
            WeakReference op = new WeakReference(this);
            folder.session().exchange().removeFlag(this.flag, this.indexSet, e -> {
                CCFolderMessageRemoveFlagOperation tOp = (CCFolderMessageRemoveFlagOperation) op.get();
                CCFolder f = CanaryCoreAccountsManager.kGetFolder(tOp.session, tOp.folderPath);
                if(e != null) {
                    if(f != null && tOp.unreadModseq == f.getHighestModSeq()) {
                        // On failure with an unchanged modseq, the increase is taken back, capped
                        // at the current count so it cannot drop below zero.
                        f.decrementServerUnreadEmails(Math.min(f.serverUnreadEmails(), unreadIncrement));
                    }
                    if (tOp.completionBlock != null) {
                        tOp.completionBlock.call(false);
                    }
                }else if (f != null){
                    // A successful removal refreshes the folder status from the server before the
                    // unread count is adjusted.
                    CCFolderSynchronizationManager.kSync().synchronizeServerFolderStatus(f, null);
                    if(!(tOp.unreadModseq == f.getHighestModSeq())) {
                        f.incrementServerUnreadEmails(unreadIncrement);
                    }
                    if (tOp.completionBlock != null) {
                        tOp.completionBlock.call(true);
                    }
                }
                completeOperation();
            });
            return;
        }
        folder.session().imap().removeFlag(this.folderPath, this.indexSet, this.flag, e -> {
            if (e != null) {
                e.printStackTrace();

                if (unreadModseq == folder.getHighestModSeq()) {
                    // The same capped rollback applies over IMAP; with 1 unread and an increment
                    // of 2, only 1 is subtracted, leaving 0.
                    folder.setServerUnreadEmails(folder.serverUnreadEmails() - Integer.min(folder.serverUnreadEmails(), unreadIncrement));
                }
                if (CCFolderMessageRemoveFlagOperation.this.completionBlock != null) {
                    CCFolderMessageRemoveFlagOperation.this.completionBlock.call(false);
                }
            } else {

                CCFolderSynchronizationManager.kSync().synchronizeServerFolderStatus(folder, null);
                // After success, the increment is added again only when the highest modseq has
                // moved since the request began.
                if (!(unreadModseq == folder.getHighestModSeq())) {
                    folder.setServerUnreadEmails(folder.serverUnreadEmails() + unreadIncrement);
                }
                if (CCFolderMessageRemoveFlagOperation.this.completionBlock != null) {
                    CCFolderMessageRemoveFlagOperation.this.completionBlock.call(true);
                }
            }
            completeOperation();
        });
    }

    public CCSession sessionForOperation() {
        return CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session);
    }


    public boolean shouldShowStatusMessage() {
        return true;
    }

    public String statusMessage() {
        return "Removing Flags";
    }

    public String toString() {
        return "Removing flags" + this.indexSet.size();
    }
}
