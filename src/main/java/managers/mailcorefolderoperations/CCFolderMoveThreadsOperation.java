/*
 * Moves a set of message UIDs from a source folder to a target folder as a queued folder
 * operation, using an Exchange move, an IMAP MOVE, or an IMAP copy when the session lacks MOVE
 * support. runOperation picks the path. Each server callback then completes the operation,
 * schedules a delayed retry through retryAfterBackoff, or fails it, and every outcome ends in
 * completeOperation or cancelOperation. Completion blocks are drained with popAll, so each caller
 * is notified once even though several exit paths try to notify. The source folder's
 * pendingUserMoves counter and isMovingThreads flag are shared with other operations, and the
 * counter is released at most once per operation.
 */
package managers.mailcorefolderoperations;

import async.DelayedExecutor;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.MessageRemovedException;

import managers.mailcorefolderoperations.blocks.CCIMAPMoveCompletionBlock;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThreadSafeSet;
import objects.exceptions.CCIMAPDisconnectedException;

import shared.CCLog;
import shared.CCNetworkError;

public class CCFolderMoveThreadsOperation extends CCFolderBaseOperation implements CCMergeableOperation, MailCoreReversibleOperation {
    boolean  isMoveSource;
    CCUidSet         moveUids;
    Integer          unreadModseq;
    Integer          unreadDecrement;
    CCFolder         target;
    /**
     * Holds this operation's callbacks plus any taken over from merged operations; each exit path
     * empties it with popAll, so a block already called is not called again by a later path.
     */
    CCThreadSafeSet  completionBlocks;
    /**
     * Counts server attempts so far; the IMAP paths increment it when a result arrives and the
     * Exchange path before issuing the request, and it both scales the retry delay and caps
     * retries.
     */
    Integer          moveAttempts = 0;
    private static final int    kMaxMoveAttempts        = 3;
    private static final long   kMoveRetryBackoffMillis = 1000L;
    String           TAG          = "[FolderMoveThreads]";
    /**
     * True while this operation still counts toward the source folder's pendingUserMoves; the
     * constructor sets it and releasePending clears it with compareAndSet, so the counter is
     * decremented at most once.
     */
    private final AtomicBoolean countedAsPending        = new AtomicBoolean();
    /**
     * Set in willDispatch so that cancelOperation can clear isMovingThreads for an operation that
     * claimed the folder but has not started running.
     */
    private boolean             claimedFolder;
    /**
     * Set by cancelOperation(boolean) and read by cancelOperation() to choose between a disconnect
     * error and a null error for callers.
     */
    private boolean             cancelledForReconnect;


    public CCFolderMoveThreadsOperation(CCFolder fromFolder, CCFolder toFolder, CCUidSet theMoveUids, CCIMAPMoveCompletionBlock theCompletionBlock) {
        super(fromFolder);
        moveUids             = theMoveUids;
        target               = toFolder;
        completionBlocks     = new CCThreadSafeSet();
        completionBlocks.add(theCompletionBlock);
        // The move counts as pending on the source folder from creation until it is dispatched,
        // merged, completed or cancelled.
        fromFolder.pendingUserMoves.incrementAndGet();
        countedAsPending.set(true);
    }

    private void copyOperationDidFailWithError(Exception error) {
        CCLog.e(TAG, "Copy operation failed after " + moveAttempts + " attempts. Error: " + (error != null ? error.getMessage() : "Unknown error"));
        // Each caller gets the error with success false and no mapping; popAll empties the set, so
        // the completeOperation that follows finds no blocks and cannot also report success to
        // them.
        for (CCIMAPMoveCompletionBlock completionBlock : (ArrayList<CCIMAPMoveCompletionBlock>) completionBlocks.popAll()) {
            completionBlock.call(error, false, null);
        }
    }

    /**
     * After notifying callers, the source folder is reselected and synchronized here, and
     * completeOperation then reselects it again along with the target.
     */
    private void copyOperationDidSucceedWithMapping(ConcurrentHashMap uidMapping) {
        for (CCIMAPMoveCompletionBlock completionBlock : (ArrayList<CCIMAPMoveCompletionBlock>) completionBlocks.popAll()) {
            completionBlock.call(null, true, uidMapping);
        }

        // reselect persisted folder after move
        folder.session().imap().reselect(folder.path());

        //synchronize server, to determine if updates are needed
        folder.synchronizeServer();
    }

    private boolean isFinished() {
        // The operation is finished once it has been completed or cancelled;
        // late results and delayed retries are ignored in this state.
        return state == FolderOperationState.FOLDER_OPERATION_COMPLETED;
    }

    private void moveOperationDidFailWithError(Exception error) {
        CCLog.e(TAG, "Move operation failed after " + moveAttempts + " attempts. Error: " + (error != null ? error.getMessage() : "Unknown error"));
        for (CCIMAPMoveCompletionBlock completionBlock : (ArrayList<CCIMAPMoveCompletionBlock>) completionBlocks.popAll()) {
            completionBlock.call(error, false, null);
        }
    }

    private void moveOperationDidSucceedWithMapping(ConcurrentHashMap uidMapping) {
        for (CCIMAPMoveCompletionBlock completionBlock : (ArrayList<CCIMAPMoveCompletionBlock>) completionBlocks.popAll()) {
            completionBlock.call(null, true, uidMapping);
        }
    }

    private void releasePending() {
        // Several exit paths call this; compareAndSet lets only the first one decrement
        // pendingUserMoves.
        if (countedAsPending.compareAndSet(true, false)) {
            folder().pendingUserMoves.decrementAndGet();
        }
    }

    private void retryAfterBackoff(CCSession session, Runnable retryAction) {
        // The delay is kMoveRetryBackoffMillis times moveAttempts, so after failed attempts 1, 2
        // and 3 the waits are 1000, 2000 and 3000 ms; the retry then runs on the session's IMAP
        // queue, for the Exchange path as well.
        DelayedExecutor.getInstance().executeDelayed(() -> session.imapQueue.executeAsync(() -> {
                                                         // The operation may have completed or been cancelled
                                                         // during the wait, and the retry is then dropped.
                                                         if (isFinished()) {
                                                             CCLog.d(TAG, "Dropping pending retry: operation already completed or cancelled");
                                                             return;
                                                         }
                                                         retryAction.run();
                                                     }),
                kMoveRetryBackoffMillis * moveAttempts, TimeUnit.MILLISECONDS);
    }

    private void runCopyUidsOperation() {
        final CCSession session = this.folder.session();
        // Without a session nothing can be copied; callers get a NullPointerException and the
        // operation completes.
        if (session == null) {
            copyOperationDidFailWithError(new NullPointerException("Session is null"));
            completeOperation();
            return;
        }

        boolean supportUIDPLUS = session.supportUIDPLUS();
        session.imap().copyMessagesOperationWithFolder(this.folder(), this.moveUids, this.target, supportUIDPLUS, (error, uidMapping) -> {
            // A result arriving after completion is dropped, so callers are not notified twice and
            // no retry is started.
            if (isFinished()) {
                CCLog.d(TAG, "Ignoring copy result: operation already completed or cancelled");
                return;
            }
            moveAttempts = moveAttempts + 1;

            // Success needs no error and, on Yahoo, a UID mapping; unless the session is Gmail or
            // lacks UIDPLUS, it also needs a mapping. For example, a non-Gmail UIDPLUS server that
            // returns no mapping takes the retry path even without an error.
            if (error == null && (!session.isYahoo() || uidMapping != null) && (session.isGmail() || !session.supportsUIDPlus() || uidMapping != null)) {
                copyOperationDidSucceedWithMapping(uidMapping);
                completeOperation();
                return;
            }

            if (error != null) {
                error.printStackTrace();
            }
            // shouldRetryInPlace sees the already incremented count, so failures on attempts 1 to
            // 3 are retried and a fourth failure reaches the callers.
            if (shouldRetryInPlace(error)) {
                retryAfterBackoff(session, this::runCopyUidsOperation);
                return;
            }
            copyOperationDidFailWithError(error);
            completeOperation();
        });
    }

    private void runMoveUidsOperation() {
        final CCSession session = folder().session();
        // Exchange sessions bypass IMAP entirely and report no UID mapping.
        if (session != null && session.useExchange) {
            // Counted before the request, unlike the IMAP paths, so the logged attempt number
            // already includes this try.
            moveAttempts = moveAttempts + 1;
            session.exchange().move(moveUids, target, error -> {
                if (isFinished()) {
                    CCLog.d(TAG, "Ignoring move result: operation already completed or cancelled");
                    return;
                }
                if (error != null) {
                    CCLog.e(TAG, "Exchange move attempt " + moveAttempts + " failed: " + error.getMessage());
                    if (shouldRetryInPlace(error)) {
                        retryAfterBackoff(session, this::runMoveUidsOperation);
                        return;
                    }
                    moveOperationDidFailWithError(error);
                    completeOperation();
                    return;
                }
                moveOperationDidSucceedWithMapping(null);
                completeOperation();
            });
            return;
        }

        if (session != null) {
            session.imap().moveMessages(folder().path(), moveUids, target.path(), (error, uidMapping) -> {
                if (isFinished()) {
                    CCLog.d(TAG, "Ignoring move result: operation already completed or cancelled");
                    return;
                }
                moveAttempts = moveAttempts + 1;

                // Same acceptance rule as the copy path, except that a MessageRemovedException
                // also counts as success.
                if ((error == null || error instanceof MessageRemovedException) && (!session.isYahoo() || uidMapping != null) && (session.isGmail() || !session.supportsUIDPlus() || uidMapping != null)) {
                    moveOperationDidSucceedWithMapping(uidMapping);
                    completeOperation();
                    return;
                }

                CCLog.e(TAG, "IMAP move attempt " + moveAttempts + " failed: " + (error != null ? error.getMessage() : "UID mapping error"));
                if (error != null) {
                    error.printStackTrace();
                }

                if (shouldRetryInPlace(error)) {
                    retryAfterBackoff(session, this::runMoveUidsOperation);
                    return;
                }
                moveOperationDidFailWithError(error);
                completeOperation();
            });
            return;
        }

        CCLog.e(TAG, "Move operation failed: Session is null");
        moveOperationDidFailWithError(new NullPointerException("Session is null"));
        completeOperation();
    }

    /**
     * Decides after a failed attempt whether to schedule another attempt on this session. A
     * connection loss or a permanent error ends the operation instead. Otherwise the count is
     * compared after its increment, so with kMaxMoveAttempts of 3 a count of 4 returns false,
     * allowing at most three retries after the first attempt.
     */
    private boolean shouldRetryInPlace(Exception error) {
        // A lost connection is not retried on the same session; the operation
        // is replayed after reconnect instead.
        if (CCNetworkError.isConnectionLost(error)) {
            CCLog.e(TAG, "Connection lost on attempt " + moveAttempts +
                         ", not retrying in place; the operation will be replayed after reconnect");
            return false;
        }
        if (CCNetworkError.isPermanent(error)) {
            // Permanent failures such as bad credentials never succeed on retry.
            CCLog.e(TAG, "Authentication failed, not retrying in place");
            return false;
        }
        // Retries are scheduled with a backoff on DelayedExecutor.
        return moveAttempts <= kMaxMoveAttempts;
    }

    /*
     * MergeableOperation methods
     */
    @Override
    public boolean canMergeOp(Object checkAgainstOp) {
        if (!(checkAgainstOp instanceof CCFolderMoveThreadsOperation)) {
            return false;
        }
        CCFolderMoveThreadsOperation operation = (CCFolderMoveThreadsOperation) checkAgainstOp;
        // Only another move operation can merge, and only when both the source folders and the
        // targets match as judged by CCNullSafety.nullOrEquals.
        return CCNullSafety.nullOrEquals(operation.folder(), this.folder()) && CCNullSafety.nullOrEquals(operation.target, this.target);
    }

    /*
     * ReversibleOperation methods
     */
    @Override
    public boolean canReverseOp() {
        return state == FolderOperationState.FOLDER_OPERATION_COMPLETED;
    }


    @Override
    public void cancelOperation() {
        releasePending();
        // A cancel made for reconnect passes callers a CCIMAPDisconnectedException; any other
        // cancel passes a null error, still with success false.
        CCIMAPDisconnectedException disconnectedError = cancelledForReconnect ? new CCIMAPDisconnectedException("Move cancelled while the session was reconnecting") : null;
        for (CCIMAPMoveCompletionBlock completionBlock : (ArrayList<CCIMAPMoveCompletionBlock>) completionBlocks.popAll()) {
            completionBlock.call(disconnectedError, false, null);
        }

        // The flag is cleared only when this operation set it, in willDispatch or by having
        // started; a move that never claimed the folder leaves the flag alone, since it may then
        // belong to another move.
        if (this.claimedFolder || this.state == FolderOperationState.FOLDER_OPERATION_STARTED) {
            this.folder().isMovingThreads = false;
        }
        super.cancelOperation();
    }

    @Override
    public void cancelOperation(boolean forReconnect) {
        cancelledForReconnect = forReconnect;
        cancelOperation();
    }

    @Override
    public void completeOperation() {
        releasePending();

        // Complete move completion blocks, as this means the ops has finished.
        for (CCIMAPMoveCompletionBlock completionBlock : (ArrayList<CCIMAPMoveCompletionBlock>) completionBlocks.popAll()) {
            // Blocks are still present here only when no earlier path drained them, as with an
            // empty UID set, so those callers see success with no mapping.
            completionBlock.call(null, true, null);
        }

        //reselect persisted folders after move finishes
        CCSession session = folder().session();
        // Only IMAP sessions are reselected; Exchange sessions go straight to releasing the folder
        // guard.
        if (session != null && !session.useExchange) {
            session.imap().reselect(folder().path());
            session.imap().reselect(this.target.path());

            // On Gmail the archive folder is affected by the move as well.
            if (session.isGmail() && session.archive() != null) {
                session.imap().reselect(session.archive().path());
            }
        }

        // Release the folder's move guard.
        this.folder().isMovingThreads = false;
        super.completeOperation();

        // synchronize the target folder after the move
        this.target.synchronizeServer();
    }

    /**
     * willDispatch and runOperation set isMovingThreads, so a second move on the same folder waits
     * until this one completes or is cancelled.
     */
    @Override
    public boolean isConditionSatisfied() {
        // Wait while this folder has another move in flight or a status sync running.
        return !folder().isMovingThreads && !folder().isRunningStatusSync.get();
    }

    @Override
    public void mergeWithOp(Object checkAgainstOp) {
        // The cast requires canMergeOp to have returned true for this pair. UIDs are added to this
        // set, and the other operation's callbacks are moved here, leaving its set empty so each
        // is called once, by this operation.
        CCFolderMoveThreadsOperation moveThreadsOp = (CCFolderMoveThreadsOperation) checkAgainstOp;
        moveUids.addIndexes(moveThreadsOp.moveUids);
        completionBlocks.addAll(moveThreadsOp.completionBlocks.popAll());
    }

    @Override
    public void mergedOperation() {
        // A merged operation's work is carried by the surviving one, so its own pending count is
        // released here.
        releasePending();
        super.mergedOperation();
    }

    @Override
    public int priority() {
        // In the recorder's ascending sort this runs after persists (1) and before purges and
        // label removals (9).
        return 5;
    }

    @Override
    public void reverseOp() {
    }

    @Override
    public boolean runInBackground() {
        return true;
    }

    @Override
    public void runOperation() {
        super.runOperation();

        // Mark the folder as busy with a move while this operation runs.
        this.folder().isMovingThreads = true;

        if (this.folder().isRegisteredForStatusSync.get()) {
            CCLog.d(TAG, "Running ahead of a queued status sync: " + this.folder().path());
        }

        // With no UIDs the operation completes at once, and completeOperation reports success to
        // the callers.
        if (this.moveUids.size() > 0) {
            // Servers with MOVE get a single move; the others fall back to the copy path.
            if (folder().session().supportsMove()) {
                runMoveUidsOperation();
            } else {
                runCopyUidsOperation();
            }
        } else {
            completeOperation();
        }
    }

    @Override
    public CCSession sessionForOperation() throws MethodNotOverriddenException {
        return this.folder().session();
    }

    @Override
    public boolean shouldShowStatusMessage() {
        return true;
    }

    @Override
    public String statusMessage() {
        return "Moving Messages";
    }

    @Override
    public String toString() {
        return "Moving threads: " + this.moveUids.size() + " (" + moveAttempts + ")";
    }

    @Override
    public void willDispatch() {
        releasePending();
        claimedFolder = true;
        // Claim the folder for this move once it is dispatched.
        folder().isMovingThreads = true;
    }
}
