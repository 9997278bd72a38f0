/*
 * Queues move, remove and label changes on mail threads and runs them in order on a serial
 * executor, taking one pending operation per pass. Each public entry point builds an operation,
 * calls setup on it and queues it. A pass moves the head of the pending list into the running list
 * and runs it. The delegate callbacks then take the operation out of running, record the latest
 * undoable outcome in succeed or failed, and start the next pass. Transient failures are requeued
 * with a growing delay, Gmail threads can be archived by dropping their Inbox label, and journaled
 * moves from an earlier run can be replayed.
 */
package managers.offline;

import async.DelayedExecutor;
import async.SerialExecutor;

import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.offline.blocks.CCIMAPMoveCompletionOperation;
import managers.offline.move.CCMoveOperation;
import managers.offline.move.CCRemoveOperation;
import managers.offline.move.CCSetLabelOperation;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCKey;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import shared.CCLog;
import shared.CCNetworkError;
import shared.CCRealm;

public class CanaryCoreMoveManager implements CCOperationDelegate {
    /**
     * Pending operations. Both adding and taking happen inside opQueue tasks, so they keep
     * submission order.
     */
    public ArrayList<CCOperation> operations = new ArrayList<CCOperation>();
    /**
     * Operations that a pass has taken from the pending list and started. Either delegate callback
     * removes them.
     */
    public ArrayList<CCOperation> running = new ArrayList<CCOperation>();
    /**
     * Holds at most one operation, because addOpInMoving clears the list before adding. An
     * operation is recorded in succeed or failed only if it is still here when it completes.
     */
    public ArrayList<CCOperation> moving = new ArrayList<CCOperation>();

    /**
     * Each of these holds at most the latest recorded outcome, because the callbacks clear the
     * list before adding.
     */
    public ArrayList<CCOperation> succeed = new ArrayList<CCOperation>();
    public ArrayList<CCOperation> failed = new ArrayList<CCOperation>();

    /**
     * Runs list changes and operation runs one task at a time, in the order they were submitted.
     */
    private SerialExecutor opQueue = new SerialExecutor();
    /**
     * Set before a pass is queued and cleared after that pass's run returns, so calls in between
     * do not queue a second pass.
     */
    private boolean syncing;

    private static final String TAG = "[Mover]";
    /**
     * Base retry delay. The nth retry waits n times this value, so the third retry waits 6000 ms.
     */
    private static final long kRetryBackoffMillis = 2000L;

    private void synchronize() {
        // An operation queued while a pass is pending is not lost. The next completion callback
        // calls synchronize again and picks it up.
        if(this.syncing) {
            CCLog.d("Was Syncing COUldnt Perform<<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>>>>>>>>", "");
            return;
        }

        this.syncing = true;
        CCLog.d("Syncing Set to True <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<", "synchronize: ");
        this.opQueue.executeAsync(() -> {
            CCOperation lock = null;

            if(this.operations.size() > 0) {
                // The operation goes into running before it runs, so a callback fired during run
                // can find it there and remove it.
                lock = this.operations.get(0);
                this.operations.remove(0);
                this.running.add(lock);
            }

            if(lock != null) {
                lock.run();
            }
            // This is cleared only after run returns, and a completion callback that fires inside
            // run hits the guard above.
            this.syncing = false;
            CCLog.d("Syncing Set to False", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>.: ");
        });
    }

    private void queueOperation(CCOperation op) {
        // The add is queued on the same executor before the pass that synchronize queues, so the
        // new operation is already in the list when that pass takes the head.
        this.opQueue.executeAsync(() -> {
            this.operations.add(op);
        });
        this.synchronize();
    }

    /**
     * Moves the thread containing a notified message to the session folder of type dst, without
     * undo and with an empty completion. The source folder is chosen from the folders that hold
     * valid keys for the message.
     */
    public void moveThreadForNotification(String mid, int dst) {
        CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
        CCSession session = null;
        if(thread != null) {
            session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
        }
        // Returns silently when the thread is not cached or its account is unknown.
        if(session == null) {
            return;
        }

        CCFolder inbox = session.inbox();
        CCFolder dstFolder = session.folderForType(dst);

        CCFolder src = null;
        ArrayList<String> paths = new ArrayList<String>();

        ArrayList<CCKey> keys = CanaryCoreKeyCache.kKeys().validKeysForMid(mid);
        for(CCKey key : keys) {
            paths.add(key.folder);
        }

        // Example: the keys sit in "INBOX" and "Archive", the inbox is "INBOX" and dst resolves to
        // "Archive". The source is then "INBOX".
        String srcPath = notificationSourcePath(paths, inbox != null ? inbox.path() : null,
            dstFolder != null ? dstFolder.path() : null);
        if (srcPath != null) {
            src = CanaryCoreAccountsManager.kAccounts().folder(srcPath, thread.session);
        }

        if(src != null) {
            // dst goes in only as the target type, with a null target folder, so the operation has
            // to resolve the folder from the type.
            this.moveThreads(CCNullSafety.newList(thread), src, null, dst, false, () -> { });
            return;
        }

        // Folder type 7: on Gmail, archiving is expressed by removing the Inbox label.
        if((dst == 7) && session.isGmail() && (dstFolder != null)) {
            this.removeInboxLabel(session, thread, dstFolder);
            return;
        }

        CCLog.w(TAG, "No folder to move the notified message from: " + mid);
    }

    // Prefers the inbox path; otherwise returns the first non-null path that is
    // not the destination path.
    static String notificationSourcePath(Collection<String> candidatePaths, String inboxPath, String destPath) {
        // Example: candidates [null, "Sent", "Trash"], inbox path null, destination "Trash". The
        // null is skipped, "Sent" becomes the fallback, and "Sent" is returned. An empty
        // collection gives null.
        String fallback = null;
        for(String path : candidatePaths) {
            if (path == null) {
                continue;
            }
            if (inboxPath != null && path.equals(inboxPath)) {
                return path;
            }
            if ((fallback == null) && !path.equals(destPath)) {
                fallback = path;
            }
        }
        return fallback;
    }

    /**
     * Archives a Gmail thread. It collects the UIDs of the thread's messages in dstFolder,
     * disables their local Inbox keys, then removes the Inbox label from those UIDs on the server.
     */
    @SuppressWarnings("unchecked")
    private void removeInboxLabel(CCSession session, CCThread thread, CCFolder dstFolder) {
        CCUidSet uids = CCUidSet.newSet();

        for(String mid : thread.iterableMids()) {
            ArrayList<CCKey> keys = CanaryCoreKeyCache.kKeys().validKeysForFolder(dstFolder.path(), mid);
            for(CCKey key : keys) {
                // Temporary keys are skipped, so their uid values never reach the server request.
                if(!key.isTemporary()) {
                    uids.addIndex(key.uid);
                }
            }
        }

        // No server request is made and no local state changes when nothing in dstFolder matches.
        if(uids.size() == 0) {
            CCLog.w(TAG, "No All Mail copy to remove the Inbox label from: " + thread);
            return;
        }

        // Optimistically disable the local Inbox keys and reserve the thread as moving,
        // then remove the Inbox label on the server and restore the keys if that fails.
        CCFolder inbox = session.inbox();
        // This flag decides the willBeMoving call and, later, the restore or purge call, so the
        // reservation is released only when it was taken.
        boolean added = inbox != null && inbox.indexForHeader(thread) != -1;
        if(added) {
            inbox.willBeMovingMessageThread(thread);
        }
        ArrayList<CCKey> archivedKeys = new ArrayList();
        if (inbox != null) {
            for (String mid : thread.iterableMids()) {
                // The keys disabled here are kept so the callback can re-enable or delete exactly
                // these keys and no others.
                ArrayList<CCKey> disabledKeys = CanaryCoreKeyCache.kKeys().disableKeysForFolder(inbox.path(), mid);
                archivedKeys.addAll(disabledKeys);
                CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
            }
            // Key changes are saved before the server call, so the local archive holds even while
            // that call is in flight.
            CCRealm.kRealm().synchronizeKeyChangesSync();
        }

        CCLog.d(TAG, "Archiving from All Mail by removing the Inbox label: " + uids);
        // The Java literal "\\Inbox" is Gmail's system label \Inbox.
        session.imap().removeLabel(dstFolder.path(), uids, "\\Inbox", (err) -> {
            if(err != null) {
                CCLog.w(TAG, "Removing the Inbox label failed: " + err.getMessage());
                // Re-enable the disabled keys and release the moving reservation.
                for (CCKey key : archivedKeys) {
                    key.setIsActive(true);
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(key.mid);
                }
                if (added) {
                    inbox.restoreMovingThread(thread);
                }
            } else {
                // Drop the disabled Inbox keys and release the moving reservation.
                for (CCKey key : archivedKeys) {
                    CanaryCoreKeyCache.kKeys().removeKeyForFolder(key.folder, key.mid);
                }
                if (added) {
                    inbox.purgeMovingThread(thread);
                }
            }
            // Both outcomes save the key changes and ask the inbox to sync with the server, so its
            // contents match what the server now reports.
            CCRealm.kRealm().synchronizeKeyChangesSync();
            if (inbox != null) {
                inbox.synchronizeServer();
            }
        });
    }

    public static CanaryCoreMoveManager kMover() {
        return getInstance();
    }

    private static volatile CanaryCoreMoveManager mInstance;
    /**
     * Double-checked locking on a volatile field: the lock is taken only while the instance is
     * still null, and other threads see a fully built instance.
     */
    private static CanaryCoreMoveManager getInstance(){
        if (mInstance == null) {
            synchronized (CanaryCoreMoveManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreMoveManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Keeps only the latest move, remove or label operation as the one whose outcome gets
     * recorded. Other operation types are ignored.
     */
    public void addOpInMoving(CCOperation op){
        synchronized (this) {
            if ((op instanceof CCMoveOperation) || (op instanceof CCRemoveOperation) || (op instanceof CCSetLabelOperation)){
                this.moving.clear();
                this.moving.add(op);
            }
            return;
        }
    }

    /**
     * Removes this exact operation from the recorded outcome. Other types leave the list as it is.
     */
    public void removeOpFromSucceed(CCOperation op){
        synchronized (this) {
            if((op instanceof CCMoveOperation) || (op instanceof CCRemoveOperation) || (op instanceof CCSetLabelOperation)) {
                this.succeed.remove(op);
            }
        }
    }

    public void removeOpFromFailed(CCOperation op){
        synchronized (this) {
            if((op instanceof CCMoveOperation) || (op instanceof CCRemoveOperation) || (op instanceof CCSetLabelOperation)) {
                this.failed.remove(op);
            }
        }
    }



    // MARK: - Move -

    public void moveHeader(CCHeader header, CCFolder src, CCFolder dst, CCIMAPMoveCompletionOperation callback) {
        // A single-header move. It has an empty thread list, is always undoable and has no target
        // type set.
        CCMoveOperation op = new CCMoveOperation();
        op.source = src;
        op.target = dst;
        op.delegate = this;
        op.threads = new ArrayList<CCThread>();
        op.header = header;
        op.completion = callback;

        op.setCanUndo(true);
        // setup runs before queueing. The retry path runs it again, after operation has called
        // unsetup.
        op.setup();
        this.queueOperation(op);
    }

    /**
     * Same as the full overload, with undo enabled.
     */
    public void moveThreads(ArrayList<CCThread> threads, CCFolder src, CCFolder dst, int dstType, CCIMAPMoveCompletionOperation callback) {
        this.moveThreads(threads, src, dst, dstType, true, callback);
    }

    public void moveThreads(ArrayList<CCThread> threads, CCFolder src, CCFolder dst, int dstType, boolean canUndo, CCIMAPMoveCompletionOperation callback) {
        CCMoveOperation op = new CCMoveOperation();

        op.source = src;
        op.target = dst;
        op.targetType = dstType;
        op.delegate = this;
        op.threads = CCNullSafety.modifiableList(threads);
        op.completion = callback;
        op.setCanUndo(canUndo);

        op.setup();
        this.queueOperation(op);
    }

    // MARK: -  Remove -

    public void removeHeader(CCHeader header, CCFolder src, int srcType, CCIMAPMoveCompletionOperation callback) {
        CCRemoveOperation op = new CCRemoveOperation();

        op.source = src;
        op.sourceType = srcType;
        // The active thread type is captured when the operation is queued, not when it runs.
        op.threadType = CanaryCoreActiveManager.kCore().activeThreadType();
        op.header = header;
        op.threads = new ArrayList<CCThread>();
        op.delegate = this;
        op.completion = callback;
        op.setCanUndo(true);

        op.setup();
        this.queueOperation(op);
    }

    /**
     * Same as the full overload, with undo enabled.
     */
    public void removeThreads(ArrayList<CCThread> threads, CCFolder src, int srcType, CCIMAPMoveCompletionOperation callback) {
        this.removeThreads(threads, src, srcType, true, callback);
    }

    public void removeThreads(ArrayList<CCThread> threads, CCFolder src, int srcType, boolean canUndo, CCIMAPMoveCompletionOperation callback) {
        CCRemoveOperation op = new CCRemoveOperation();

        op.source = src;
        op.sourceType = srcType;
        op.threadType = CanaryCoreActiveManager.kCore().activeThreadType();
        op.threads = CCNullSafety.modifiableList(threads);
        op.delegate = this;
        op.completion = callback;

        op.setCanUndo(canUndo);

        op.setup();
        this.queueOperation(op);
    }

    /**
     * Label changes are always undoable and set no completion callback.
     */
    public void setLabels(ArrayList<String> labels, ArrayList<CCThread> threads, CCFolder src, CCFolder dst, String username){
        CCSetLabelOperation op = new CCSetLabelOperation();
        op.source = src;
        op.target = dst;
        op.threads = CCNullSafety.modifiableList(threads);
        op.labels = labels;
        op.username = username;
        op.delegate = this;
        op.setCanUndo(true);
        op.setup();
        this.queueOperation(op);
    }

    // MARK: - Replay -

    public void retryMoveForOp(CCOperation op) {
        // Setup is repeated because the failure callback has already called unsetup. The operation
        // joins the back of the pending list.
        op.setup();
        this.queueOperation(op);
    }

    // MARK: - Utils -

    public ArrayList validThreads(ArrayList<CCThread> threads, String path){
        // Keeps threads whose account has a folder named path but no valid keys for the thread's
        // root message in that folder. Threads with no session or an unknown account are dropped.
        ArrayList<CCThread> validThreads = new ArrayList<>();
        for (CCThread thread: threads) {
            if (thread.session != null ){
                if (CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session) != null){
                    CCFolder folder = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session).folderForName(path);
                    if (folder != null){
                        if (CanaryCoreThreadCache.kThreads().validKeysForFolder(folder.path(), thread.rootMid()).isEmpty()) {
                            validThreads.add(thread);
                        }
                    }
                }
            }
        }
        return validThreads;
    }

    private boolean isUndoableOperation(CCOperation op) {
        return (op instanceof CCMoveOperation) || (op instanceof CCRemoveOperation) || (op instanceof CCSetLabelOperation);
    }

    private boolean isSessionOffline(CCOperation op) {
        // The source folder decides, and the target is used only when the source is null. With
        // neither folder the result is false, so a retry takes the delayed path.
        CCFolder folder = (op.source != null) ? op.source : op.target;
        if(folder == null) {
            return false;
        }
        CCSession session = folder.session();
        return (session != null) && !session.isOnline();
    }

    @Override
    public void operation(Object op, Exception error) {
        CCOperation underhere = (CCOperation) op;
        // Undoes setup before the retry decision, because a retry calls setup again.
        underhere.unsetup();

        // A retry needs both a transient error and the operation's own canRetry consent.
        boolean retry = CCNetworkError.isTransient(error) && underhere.canRetry();

        // A move that will not be retried drops its crash-recovery journal entry.
        if (!retry && (underhere instanceof CCMoveOperation)) {
            ((CCMoveOperation) underhere).forgetJournal();
        }

        synchronized (this) {
            this.running.remove(op);

            // A retried operation still leaves moving but is not recorded as failed. Only a final
            // failure replaces the recorded one.
            if(this.isUndoableOperation(underhere)) {
                if(this.moving.contains(underhere)) {
                    this.moving.remove(underhere);

                    if (!retry) {
                        this.failed.clear();
                        this.failed.add(underhere);
                    }
                }
            }
        }

        // Transient failures are requeued: right away when the session is offline,
        // otherwise after a backoff that grows linearly with the retry count.
        if (retry) {
            // The count goes up before the delay is computed, so the first retry waits 2000 ms and
            // the second 4000 ms.
            underhere.retryCount += 1;
            CCLog.i(TAG, "[Retry] " + underhere + " failed transiently, replay " + underhere.retryCount + "/3: " + error);

            if(this.isSessionOffline(underhere)) {
                this.retryMoveForOp(underhere);
            } else {
                DelayedExecutor.getInstance().executeDelayed(() -> this.retryMoveForOp(underhere), kRetryBackoffMillis * (long) underhere.retryCount, TimeUnit.MILLISECONDS);
            }
        } else if (error != null) {
            CCLog.e(TAG, "[Retry] " + underhere + " failed permanently after " + underhere.retryCount + " replays: " + error);
        }

        // Starts the next pending operation whatever the outcome was.
        this.synchronize();
    }

    @Override
    public void operationDidSucceed(Object op) {
        // The server has done the move, so the crash-recovery journal entry
        // (if any) is no longer needed.
        if (op instanceof CCMoveOperation) {
            ((CCMoveOperation) op).forgetJournal();
        }

        // Only the operation still in moving replaces the recorded success.
        synchronized (this) {
            this.running.remove(op);

            if((op instanceof CCMoveOperation) || (op instanceof CCRemoveOperation) || (op instanceof CCSetLabelOperation)) {
                if(this.moving.contains(op)) {
                    this.moving.remove(op);
                    this.succeed.clear();
                    this.succeed.add((CCOperation) op);
                }
            }
        }

        // Starts the next pending operation.
        this.synchronize();
    }

    // Replays journaled moves left over from an earlier run. Entries whose folders
    // or UIDVALIDITY are not known yet, or whose replay fails, are kept for a later
    // attempt; entries whose UIDVALIDITY changed are dropped.
    public void replayJournal(CCSession session) {
        // Exchange sessions and sessions without a username are not replayed.
        if ((session == null) || (session.username() == null) || session.useExchange) {
            return;
        }

        // Every entry taken here reaches finishReplay exactly once. The three skip branches call
        // it right away, and a replay calls it from the moveUids callback.
        for (CCMoveJournal.Entry entry : CCMoveJournal.kMoveJournal().takeOrphans(session.username())) {
            CCFolder source = session.folderForPath(entry.source);
            CCFolder target = session.folderForPath(entry.target);
            if ((source == null) || (target == null)) {
                CCLog.i(TAG, "[Journal] Folders not loaded yet, will retry: " + entry);
                CCMoveJournal.kMoveJournal().finishReplay(entry.id, false);
                continue;
            }

            long uidValidity = source.getUidValidity();
            // A zero UIDVALIDITY is treated as not yet known, so the entry is kept rather than
            // dropped.
            if (uidValidity == 0) {
                CCLog.i(TAG, "[Journal] UIDVALIDITY not known yet, will retry: " + entry);
                CCMoveJournal.kMoveJournal().finishReplay(entry.id, false);
                continue;
            }
            // Under IMAP, UIDs from another UIDVALIDITY no longer name the same messages, so the
            // entry is discarded.
            if (uidValidity != entry.uidValidity) {
                CCLog.w(TAG, "[Journal] UIDVALIDITY changed " + entry.uidValidity + " -> " + uidValidity + ", dropping: " + entry);
                CCMoveJournal.kMoveJournal().finishReplay(entry.id, true);
                continue;
            }

            CCUidSet uids = CCUidSet.newSet();
            for (long uid : entry.uids) {
                uids.addIndex(uid);
            }

            CCLog.i(TAG, "[Journal] Replaying move from an earlier run: " + entry);
            String entryId = entry.id;
            CCFolderSynchronizationManager.kSync().moveUids(uids, source, target, (error, moved, destMarking) -> {
                // Example: error is null but moved is false. complete is then false and the entry
                // is kept for another attempt.
                boolean complete = ((error == null) && moved);
                CCLog.i(TAG, "[Journal] Replay " + (complete ? "succeeded" : "failed, will retry: " + error) + ": " + entry);
                CCMoveJournal.kMoveJournal().finishReplay(entryId, complete);
            });
        }
    }

    public void retryMoveForOpFromUser(CCOperation op) {
        // A deliberate retry from the UI gets a fresh attempt budget.
        op.retryCount = 0;
        // Goes through the same setup and queueing as an automatic retry.
        this.retryMoveForOp(op);
    }
}
