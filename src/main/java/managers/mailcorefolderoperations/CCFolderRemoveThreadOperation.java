/*
 * Deletes a set of messages from a folder. Exchange sessions remove them directly. IMAP sessions
 * set the \Deleted flag on the UIDs and, when that succeeds, expunge the folder through the
 * synchronization manager. Each path calls the completion block once with the error from its step,
 * then completes the operation, and the completeOperation override synchronizes the folder with
 * the server.
 */
package managers.mailcorefolderoperations;

import classes.CCUidSet;

import javax.mail.Flags;

import managers.mailcorefolderoperations.blocks.CCIMAPRemoveUidCompletionBlock;

import objects.CCFolder;
import objects.CCSession;

public class CCFolderRemoveThreadOperation extends CCFolderBaseOperation {
    CCUidSet  purgeUids;
    CCIMAPRemoveUidCompletionBlock completionBlock;

    public CCFolderRemoveThreadOperation(CCFolder fromFolder, CCUidSet uids, CCIMAPRemoveUidCompletionBlock completionBlock) {
        super();
        this.folder          = fromFolder;
        this.purgeUids       = uids;
        this.completionBlock = completionBlock;
    }

    @Override
    public void completeOperation() {
        // Synchronization follows the base completion on every path, including the early exit for
        // a missing session.
        super.completeOperation();

        //synchronize server, to determine if updates are needed
        folder.synchronizeServer();
    }

    @Override
    public int priority() {
        return 5;
    }

    @Override
    public void runOperation() {
        super.runOperation();
        // A missing folder or session is reported as a NullPointerException, and completeOperation
        // still runs.
        if (folder() == null || folder().session() == null) {
            if (completionBlock != null) {
                completionBlock.call(new NullPointerException("Session is null"));
            }
            this.completeOperation();
            return;
        }

        if (folder.session().useExchange) {
            folder().session().exchange().remove(this.purgeUids,
                    error -> {
                        if (error != null) {
                            error.printStackTrace();
                        }
                        if (completionBlock != null) {
                            completionBlock.call(error);
                        }
                        this.completeOperation();
                    });
            return;
        }

        Flags deletedFlag = new Flags(Flags.Flag.DELETED);

        folder.session().imap().setFlags(folder.path(),
                this.purgeUids,
                deletedFlag,
                error -> {
                    // The expunge starts only when flagging succeeded, and its result is
                    // discarded; the caller receives only the setFlags error.
                    if (error != null) {
                        error.printStackTrace();
                    } else {
                        //perform delete
                        CCFolderSynchronizationManager.kSync().expungeFolder(folder,
                                error1 -> {
                                });
                    }

                    if (completionBlock != null) {
                        completionBlock.call(error);
                    }

                    this.completeOperation();
                });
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
        // The status text depends only on whether the session is Gmail.
        if (this.sessionForOperation().isGmail()) {
            return "removing labels";
        } else {
            return "Deleting Messages";
        }
    }

    @Override
    public String toString() {
        return "Removing uids " + this.purgeUids.size();
    }
}
