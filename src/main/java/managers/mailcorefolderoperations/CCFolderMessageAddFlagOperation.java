/*
 * Adds a flag to a set of UIDs in a folder named by path and username, over Exchange or IMAP. The
 * folder is looked up again through the accounts manager each time, so it may be gone. For SEEN,
 * the constructor marks the UIDs as read in the local index, and runOperation lowers the server
 * unread count before the request. The callback then restores or adjusts that count, depending on
 * whether the folder's highest modseq moved. While an operation runs it holds the folder's
 * isModifyingFlags. isConditionSatisfied reports false until that flag is cleared by completion or
 * cancellation, or when the folder is missing. Pending operations for the same folder, user and
 * flag merge by joining their UID sets.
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

public class CCFolderMessageAddFlagOperation extends CCFolderBaseOperation implements CCMergeableOperation {
    String folderPath;
    String session;
    CCUidSet indexSet;
    Flags flag;
    OperationCompletionBlock completionBlock;
    /**
     * Highest modseq of the folder when the request starts; the callback compares it with the
     * current value to choose how to adjust the unread count.
     */
    long unreadModseq;
    /**
     * How much the server unread count was lowered before the request, reused by the callback.
     */
    int unreadIncrement;

    public CCFolderMessageAddFlagOperation(String folderPath, String session, CCUidSet indexSet, Flags flag, OperationCompletionBlock completionBlock) {
        super();
        this.folderPath = folderPath;
        this.session = session;
        this.indexSet = indexSet;
        this.flag = flag;
        this.completionBlock = completionBlock;
        // The local index is updated when the operation is created, before it is queued or run, so
        // the read state shows at once.
        if (this.flag.contains(Flags.Flag.SEEN)) {
            CCFolder folder = CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
            if (folder != null) {
                folder.refreshUnreadCounts();
                folder.index.ensureUnread(false, indexSet);
            }
        }
    }


    public CCFolder folder() {
        return CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
    }

    public CCSession sessionForOperation() {
        return CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session);
    }

    public boolean isConditionSatisfied() {
        CCFolder folder = CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
        if (folder != null) {
            return !folder.isModifyingFlags;

        }
        return false;
    }

    /**
     * Two pending SEEN additions on the same folder and user, with UIDs {1,2} and {5}, merge into
     * one operation covering {1,2,5}.
     */
    public boolean canMergeOp(Object op) {
        if (!(op instanceof CCFolderMessageAddFlagOperation)) {
            return false;
        }
        CCFolderMessageAddFlagOperation lOp = (CCFolderMessageAddFlagOperation) op;
        return CCNullSafety.nullSafeEquals(lOp.folderPath, this.folderPath) && CCNullSafety.nullSafeEquals(lOp.session, this.session) && CCNullSafety.nullSafeEquals(lOp.flag, this.flag);

    }

    public void mergeWithOp(Object op) {
        this.indexSet.addIndexes(((CCFolderMessageAddFlagOperation) op).indexSet);
    }

    /**
     * The completion block is called with false and then cleared, so it is not called again, and
     * the folder's flag lock is released.
     */
    public void cancelOperation() {
        if (this.completionBlock != null) {
            completionBlock.call(false);
            this.completionBlock = null;
        }
        super.cancelOperation();
        CCFolder folder = CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
        if (folder != null) {
            folder.isModifyingFlags = false;
        }
    }

    /**
     * The block is dropped before the base completion runs, and a SEEN change triggers a quick
     * folder sync afterwards.
     */
    public void completeOperation() {
        this.completionBlock = null;
        super.completeOperation();
        CCFolder folder = CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
        if (folder != null) {
            folder.isModifyingFlags = false;
            if (this.flag.contains(Flags.Flag.SEEN)) {
                folder.synchronizeQuickly();
            }
        }
    }


    public int priority() {
        return 5;
    }


    public void runOperation() {
        super.runOperation();
        final CCFolder folder = CanaryCoreAccountsManager.kGetFolder(this.session, this.folderPath);
        // A folder that no longer exists reports failure and completes without contacting the
        // server.
        if (folder == null) {
            if (this.completionBlock != null) {
                this.completionBlock.call(false);
            }
            completeOperation();
            return;
        }
        folder.isModifyingFlags = true;
        if (this.flag.contains(Flags.Flag.SEEN)) {
            this.unreadModseq = folder.getHighestModSeq();
            // The decrease is capped at the current unread count; 5 UIDs against 3 unread lowers
            // the count by 3 to 0.
            this.unreadIncrement = Integer.min(this.indexSet.size(), folder.serverUnreadEmails());
            folder.setServerUnreadEmails(folder.serverUnreadEmails() - this.unreadIncrement);
            CanaryCoreViewManager.kViews().refreshBadgeCounts();
        }
        if(folder.session().useExchange) {
            WeakReference op = new WeakReference(this);
            folder.session().exchange().addFlag(this.flag, this.indexSet, e -> {
                CCFolderMessageAddFlagOperation tOp = (CCFolderMessageAddFlagOperation) op.get();
                CCFolder f = CanaryCoreAccountsManager.kGetFolder(tOp.session, tOp.folderPath);
                if(e != null) {
                    // On failure the earlier decrease is added back only if the highest modseq has
                    // not moved since the request started.
                    if(f != null && tOp.unreadModseq == f.getHighestModSeq()) {
                        f.incrementServerUnreadEmails(tOp.unreadIncrement);
                    }
                    if (tOp.completionBlock != null) {
                        tOp.completionBlock.call(false);
                    }
                }else{
                    // On success the increment is subtracted again only if the highest modseq has
                    // moved since the request started.
                    if(f != null && !(unreadModseq == f.getHighestModSeq())) {
                        f.decrementServerUnreadEmails(tOp.unreadIncrement);
                    }
                    if (tOp.completionBlock != null) {
                        tOp.completionBlock.call(true);
                    }
                }
                completeOperation();
            });
            return;
        }
        // The IMAP path follows the same rules as the Exchange path, but it holds the operation
        // strongly and adjusts the count directly on the folder.
        folder.session().imap().setFlags(this.folderPath, this.indexSet, this.flag, e -> {
            if (e != null) {
                e.printStackTrace();
                CCLog.d("[Flags]", folder.session() + " Could not add flag to message: " + e.getMessage());
                if (unreadModseq == folder.getHighestModSeq()) {
                    folder.setServerUnreadEmails(folder.serverUnreadEmails() + unreadIncrement);
                }
                if (CCFolderMessageAddFlagOperation.this.completionBlock != null) {
                    CCFolderMessageAddFlagOperation.this.completionBlock.call(false);
                }
            } else {
                // After deletion flags are set, the folder is expunged, and an expunge failure is
                // only printed.
                if (flag.contains(Flags.Flag.DELETED)) {
                    CCFolderSynchronizationManager.kSync().expungeFolder(folder, e1 -> {
                        if (e1 != null) {
                            e1.printStackTrace();
                        }
                    });
                }
                if (!(unreadModseq == folder.getHighestModSeq())) {
                    folder.setServerUnreadEmails(folder.serverUnreadEmails() - unreadIncrement);
                }
                if (CCFolderMessageAddFlagOperation.this.completionBlock != null) {
                    CCFolderMessageAddFlagOperation.this.completionBlock.call(true);
                }
            }
            completeOperation();
        });
    }


    public boolean shouldShowStatusMessage() {
        return true;
    }

    public String statusMessage() {
        return "Updating Flags";
    }

    public String toString() {
        return "Adding flags" + this.indexSet.size();
    }
}
