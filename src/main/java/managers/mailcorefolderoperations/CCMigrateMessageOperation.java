/*
 * Moves one message, named by its mid, from a source folder to a target folder by copying it and
 * then removing the original. runOperation sets the source folder's isMovingThreads flag and calls
 * fetchData, which finds a valid key for the mid and fetches the message over Exchange or IMAP. On
 * success appendData uploads it to the target: a shared inbox, Exchange or IMAP. The uid the
 * target returns leads to deleteFromSource. Failures report (error, false) to the queued
 * completion blocks and clear them, so a later completeOperation finds no blocks left to call.
 * Operations with the same source, target and mid can merge, so their blocks share one run.
 */
package managers.mailcorefolderoperations;

import caches.CanaryCoreKeyCache;

import classes.CCAtomicCounter;
import classes.CCMimeHelper;
import classes.CCUidSet;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import managers.mailcorefolderoperations.blocks.CCIMAPMoveCompletionBlock;

import objects.CCFolder;
import objects.CCKey;
import objects.CCNullSafety;
import objects.CCSession;

public class CCMigrateMessageOperation extends CCFolderBaseOperation implements CCMergeableOperation {

    private String mid;
    /**
     * Destination folder; its type decides the upload route in appendData, and it is resynced when
     * the operation completes.
     */
    private CCFolder target;
    private boolean isMoveSource;
    /**
     * Uid the target reported for the appended copy; it stays zero until an append succeeds, and
     * completeOperation passes it to the blocks keyed by mid.
     */
    private long destUid;
    private int moveAttempts;

    private int unreadModseq;
    private int unreadDecrement;
    /**
     * Counts pending IMAP flag requests in deleteFromSource; its block decides whether deletion
     * succeeded.
     */
    private CCAtomicCounter deleteCounter;
    /**
     * Callbacks waiting on this move: the constructor's block, plus any taken over from merged
     * operations in mergeWithOp.
     */
    private ArrayList<CCIMAPMoveCompletionBlock> completionBlocks;

    public CCMigrateMessageOperation(CCFolder source, CCFolder target, String mid, CCIMAPMoveCompletionBlock completionBlock) {
        super(source);
        this.mid = mid;
        this.target = target;
        this.completionBlocks = CCNullSafety.newList(completionBlock);
    }

    //Upload
    private void appendData(Message message) {
        // Route by target: a shared folder uploads raw bytes from CCMimeHelper.getData through its
        // shared inbox; otherwise the target session picks Exchange or IMAP.
        if (this.target.isSharedFolder()) {
            this.target.getSharedInbox().appendMessage(CCMimeHelper.getData(message), (e, uid) -> {
                if (e != null) {
                    appendDidFailWithError(e);
                    // The fail helper only notifies and clears the blocks, so completing here ends
                    // the run and resets isMovingThreads.
                    completeOperation();
                } else {
                    appendDidSucceedWithUid(uid.intValue());
                }
            });
        } else if (this.target.session().useExchange) {

            // The Exchange append takes a read flag, so the SEEN state cached for the mid is
            // carried over to the copy.
            boolean read = CanaryCoreKeyCache.kKeys().flagsForMid(this.mid).contains(Flags.Flag.SEEN);
            this.target.session().exchange().append((MimeMessage) message, this.target.exchangeFolderId, read, (e, n) -> {
                if (e != null) {
                    appendDidFailWithError(e);
                    completeOperation();
                } else {
                    appendDidSucceedWithUid(n);
                }
            });
        } else {
            this.target.session().imap().appendMessage(this.target.path(), message, (e, n) -> {
                if (e != null) {
                    appendDidFailWithError(e);
                    completeOperation();
                } else {
                    appendDidSucceedWithUid(n);
                }
            });
        }
    }


    private void appendDidFailWithError(Exception e) {
        for (CCIMAPMoveCompletionBlock block : this.completionBlocks) {
            block.call(e, false, null);
        }

        this.completionBlocks.clear();
    }

    /**
     * Stores the uid before deleting, so completeOperation can report it after the source copy is
     * gone.
     */
    private void appendDidSucceedWithUid(long destUid ) {
        this.destUid = destUid;
        deleteFromSource();
    }

    /**
     * Unlike the fetch and append fail helpers, this one completes the operation itself, because
     * no delete callback calls completeOperation afterwards.
     */
    private void deleteDidFailWithError(Exception e) {
        for (CCIMAPMoveCompletionBlock block : this.completionBlocks) {
            block.call(e, false, null);
        }

        this.completionBlocks.clear();
        completeOperation();
    }

    /**
     * Removes the message from the source folder: removed directly on Exchange,
     * flagged as deleted on IMAP.
     */
    private void deleteFromSource() {
        // Errors collected from the delete callbacks; when any exist, the last one added is
        // reported.
        ArrayList<Exception> errors = new ArrayList<>();
        if(folder() != null && folder().session() != null) {
            // Each valid key cached for the mid is removed in turn, with one uid per request.
            for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForMid(mid)) {
                if (folder.session().useExchange) {
                    CCUidSet set = CCUidSet.newSet();
                    set.addIndex(key.uid);
                    folder().session().exchange().remove(set, e -> {
                        errors.add(e);
                    });

                    if (errors.size() > 0) {
                        deleteDidFailWithError(errors.get(errors.size() - 1));
                    } else {
                        deleteSucceeded();
                    }
                } else {

                    // On IMAP the counter's block gives the outcome: success if no error was
                    // collected, otherwise the last error.
                    this.deleteCounter = new CCAtomicCounter(() -> {
                        if (errors == null || errors.isEmpty()) {
                            deleteSucceeded();
                        } else {
                            deleteDidFailWithError(errors.get(errors.size() - 1));
                        }

                    });

                    // IMAP removal only sets the DELETED flag on the key's uid in key.folder; no
                    // expunge is issued here.
                    Flags flags = new Flags(Flags.Flag.DELETED);
                    CCUidSet set = CCUidSet.newSet();
                    set.addIndex(key.uid);

                    // The count goes up before setFlags is called, so even a callback that runs at
                    // once decrements a count that was already raised.
                    this.deleteCounter.incrementCounter();
                    folder.session().imap().setFlags(key.folder, set, flags, (e) -> {
                        if (e != null) {
                            errors.add(e);
                        }
                        this.deleteCounter.decrementCounter();
                    });
                }
            }
        } else {
            deleteDidFailWithError(new NullPointerException("Session is null"));
        }
    }

    /**
     * Resyncs the source folder after removal, then completes; completeOperation in turn resyncs
     * the target.
     */
    private void deleteSucceeded(){
        this.folder.synchronizeServer();
        this.completeOperation();
    }

    private void fetchDidFailWithError(Exception e) {
        for (CCIMAPMoveCompletionBlock block : this.completionBlocks) {
            block.call(e, false, null);
        }
        this.completionBlocks.clear();
    }

    private void fetchDidSucceedWithData(Message data) {
        appendData(data);
    }

    @Override
    public boolean canMergeOp(Object that) {

        // Two migrates merge only when source folder, target and mid all match; mergeWithOp then
        // takes the other operation's blocks.
        if (!(that instanceof CCMigrateMessageOperation)) {
            return false;
        }

        CCMigrateMessageOperation thatOperation = (CCMigrateMessageOperation) that;
        return CCNullSafety.nullSafeEquals(thatOperation.folder(), this.folder()) &&
                CCNullSafety.nullSafeEquals(thatOperation.target, this.target) &&
                CCNullSafety.nullSafeEquals(thatOperation.mid, this.mid);
    }

    public boolean canReverseOp() {
        return false;
    }

    @Override
    public void cancelOperation() {
        // Cancellation reports neither an error nor success to waiting blocks: (null, false,
        // null).
        for (CCIMAPMoveCompletionBlock block : this.completionBlocks) {
            block.call(null, false, null);
        }

        // isMovingThreads is only reset if the run had started, because only runOperation sets it.
        if (this.state == FolderOperationState.FOLDER_OPERATION_STARTED) {
            this.folder().isMovingThreads = false;
        }

        super.cancelOperation();
    }

    @Override
    public void completeOperation() {
        // Completion reports success with a mid-to-destUid map; after a failure the blocks were
        // already cleared, so none of them fires twice.
        for(CCIMAPMoveCompletionBlock block : this.completionBlocks) {
            block.call(null, true, CCNullSafety.newConcurrentMap(mid, destUid));
        }
        this.completionBlocks.clear();
        // Clearing the flag lets isConditionSatisfied pass again for other operations on this
        // source folder.
        this.folder().isMovingThreads = false;
        super.completeOperation();
        this.target.synchronizeServer();
    }

    /**
     * fetch data from the source folder, then we will append the fetched content
     * to the end of the target
     */
    public void fetchData() {

        // The fetch uses one valid key for the mid; without one there is nothing to read, and the
        // call returns without completing.
        CCKey key = CanaryCoreKeyCache.kKeys().validKeyForMid(this.mid);

        if (key == null) {
            fetchDidFailWithError(new Exception("com.canary.migrate : Couldn't find a valid key for source folder"));
            return;
        }

        if(folder() == null || folder().session() == null) {
            fetchDidFailWithError(new NullPointerException("Session is null"));
            return;
        }

        if (folder().session().useExchange) {

            CCUidSet destSet = CCUidSet.newSet();
            destSet.addIndex(key.uid);

            folder().session().exchange().fetch(destSet, (error, flags, ids, messages) -> {
                // An empty result counts as a failure, because there is no message to upload.
                if (error != null || messages.size() == 0) {
                    fetchDidFailWithError(error);
                    completeOperation();
                } else {
                    fetchDidSucceedWithData(messages.get(0));
                }
            });
        } else {
            folder().session().imap().fetchMessageData(key.folder, key.uid, (error, messages) -> {
                if (error != null) {
                    fetchDidFailWithError(error);
                    completeOperation();
                } else {
                    // The IMAP fetch returns a list, and only its first entry is uploaded.
                    fetchDidSucceedWithData((Message) messages.get(0));
                }
            });
        }
    }

    @Override
    public boolean isConditionSatisfied() {
        // Holds the migrate back while the source folder is moving messages or is registered for a
        // server or status sync.
        return (!this.folder().isMovingThreads &&
                !this.folder().isRegisteredForServerSync &&
                !this.folder().isRegisteredForStatusSync.get());
    }

    @Override
    public void mergeWithOp(Object thatObject) {
        CCMigrateMessageOperation thatOperation = (CCMigrateMessageOperation) thatObject;
        // The blocks are moved over and cleared on the other operation, so they fire only from
        // this one.
        completionBlocks.addAll(thatOperation.completionBlocks);
        thatOperation.completionBlocks.clear();
    }

    @Override
    public int priority() {
        return 5;
    }

    @Override
    public boolean runInBackground() {
        return true;
    }

    @Override
    public void runOperation() {
        super.runOperation();
        // Set before fetching; it holds back other moves on this folder until completeOperation or
        // cancelOperation clears it.
        this.folder().isMovingThreads = true;
        this.fetchData();
    }

    @Override
    public CCSession sessionForOperation() throws MethodNotOverriddenException {
        return folder().session();
    }

    @Override
    public boolean shouldShowStatusMessage() {
        return true;
    }

    @Override
    public String statusMessage() {
        return "Migrating Message";
    }

    @Override
    public String toString() {
        return "[Migrate] " + this.mid + " -> " + this.target;
    }

}
