/*
 * A single shared scheduler turns mail requests (flags, labels, moves, searches, sync,
 * persistence, sending, rendering) into operation objects and decides when and where each one
 * runs. The request methods check their inputs. On bad input they report failure through the
 * callback or simply return; otherwise they pass the operation to queueMailCoreFolderOperation.
 * That method works on opsQueue and either runs the operation at once in the background, or merges
 * or adds it into the online queue, or into the offline queue when its session is offline and a
 * connection is required. Each synchronize pass runs serially on syncQueue and dispatches one
 * eligible operation to a session executor through runOperation. That dispatch, and each
 * notifyOperationCompleted, schedules the next pass. Checkpoints opened by
 * reversibleCheckpointRecordTitle collect queued reversible operations so that undo can later hand
 * them back for reversal.
 */
package managers.mailcorefolderoperations;

import async.SerialExecutor;

import caches.CanaryCoreKeyCache;
import caches.blocks.CCAttachmentCompletionBlock;
import caches.blocks.CCAttachmentProgressBlock;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CCReplaceMessageFailureBlock;
import managers.blocks.CCReplaceMessageProgressBlock;
import managers.blocks.CCReplaceMessageSuccessBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPExpungeCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFolderSyncCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPMoveCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPRemoveLabelCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPRemoveUidCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPSetLabelsCompletionBlock;
import managers.mailcorefolderoperations.blocks.CCSentMessageCompletionBlock;
import managers.mailcorefolderoperations.blocks.OperationCompletionBlock;
import managers.mailcorefolderoperations.blocks.OperationFailureBlock;
import managers.mailcorefolderoperations.blocks.OperationSuccessBlock;
import managers.offline.CanaryCoreMoveManager;

import objects.CCDrawable;
import objects.CCFolder;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCSession;
import objects.attachments.CCAttachment;
import objects.blocks.CCOutboxMessageFailureBlock;
import objects.blocks.CCOutboxMessageProgressBlock;
import objects.blocks.CCOutboxMessageSuccessBlock;

import org.apache.commons.lang3.ObjectUtils;

import shared.CCLog;

public class CCFolderSynchronizationManager {
	/**
	 * Static and built lazily by reorderComparator, so every instance shares the same ordering.
	 */
	public static Comparator comp;

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile CCFolderSynchronizationManager mInstance = null;
	
	/**
	 * Maps an operation's class name to the number of dispatched operations of that class.
	 * runOperation increments it, notifyOperationCompleted decrements it, and synchronize compares
	 * it with numConcurrentAllowed.
	 */
	private ConcurrentHashMap concurrencyDict = null;
	/**
	 * Told when a checkpoint is filed by reversibleCheckpointEnd; it is called there without a
	 * null check, so it must be set before that call.
	 */
	public MailCoreActiveCheckpointDelegate checkpointDelegate;
	/**
	 * Reversible operations waiting to be reversed. reverseCheckpoint fills it from the front and
	 * attemptToReverseOps drains it.
	 */
	private ArrayList activeReversibleQueue;
	/**
	 * The checkpoint that is currently recording. It is non-null only between
	 * reversibleCheckpointRecordTitle and reversibleCheckpointEnd.
	 */
	private MailCoreReversibleCheckpoint activeCheckpoint;
	/**
	 * While true, queued MailCoreReversibleOperation instances are registered on activeCheckpoint.
	 */
	private boolean shouldRecordReversibleOps;
	/**
	 * Filed checkpoints, oldest first; undo takes the last one.
	 */
	private ArrayList<MailCoreReversibleCheckpoint> checkpointsQueue;
	/**
	 * Operations ready to run. Adds, removals and sorts of this queue and offlineOperationsQueue
	 * happen while holding lock.
	 */
	private ArrayList<CCFolderBaseOperation> operationsQueue;
	/**
	 * Operations that need a connection their session lacked when queued; synchronize checks this
	 * queue first.
	 */
	private ArrayList<CCFolderBaseOperation> offlineOperationsQueue;
	/**
	 * When set, attemptToSynchronize does nothing, so queued operations wait until resume.
	 */
	private boolean isPaused;
	//core sync queue
	private SerialExecutor syncQueue = new SerialExecutor("canary.sync");
	//core operations queue
	private SerialExecutor opsQueue = new SerialExecutor("canary.sync.ops");
	/**
	 * Set when an operation is added, so reorderFolderOperations sorts only queues that changed
	 * since the last sort.
	 */
	private AtomicBoolean shouldSortOnlineQueue;
	private AtomicBoolean shouldSortOfflineQueue;
	/**
	 * Guards both operation queues across opsQueue, syncQueue and caller threads.
	 */
	private Lock lock;
	private static String TAG = "[FolderSync]";

	public CCFolderSynchronizationManager() {
		super();
		shouldRecordReversibleOps = false;
		operationsQueue = new ArrayList<CCFolderBaseOperation>();
		offlineOperationsQueue = new ArrayList<CCFolderBaseOperation>();
		shouldSortOnlineQueue = new AtomicBoolean(false);
		shouldSortOfflineQueue = new AtomicBoolean(false);
		activeReversibleQueue = new ArrayList();
		checkpointsQueue = new ArrayList<MailCoreReversibleCheckpoint>();
		concurrencyDict = new ConcurrentHashMap();
		lock = new ReentrantLock();

	}

	/**
	 * An operation belongs to the session if its own session equals it, or, when that differs or
	 * throws, if its folder is one of the session's folders. For example, an operation whose
	 * sessionForOperation throws but whose folder is in sessionFolders still matches.
	 */
	private boolean belongsToSession(final CCFolderBaseOperation op, final CCSession session, final Set<CCFolder> sessionFolders) {
		if (op == null) { return false; }
		try {
			if (CCNullSafety.nullSafeEquals(op.sessionForOperation(), session)) {
				return true;
			}
		} catch (Exception exception) {
			CCLog.d(TAG, "[Core][Queue] Operation has no session: " + op);
		}
		return op.folder != null && sessionFolders.contains(op.folder);
	}

	/**
	 * Creates the instance on first use. The second null check inside the class lock stops two
	 * racing threads from each building one.
	 */
	private static CCFolderSynchronizationManager getInstance() {
		// Double, cheap lock to make sure only one instance of the class is ever created.
		if (mInstance == null) {
			synchronized(CCFolderSynchronizationManager.class) {
				if (mInstance == null) {
					mInstance = new CCFolderSynchronizationManager();
				}
			}
		}
		
		return mInstance;
	}
	
	public static CCFolderSynchronizationManager kSync() {
		return getInstance();
	}

	public void addCustomFlags() {}

	public void addFlag(Flags flags, CCUidSet uids, String username, String path) {
		this.addFlag(flags, uids, username, path, null);
	}

	// Adds a Flag to a list of uids in a folder for a given username
	public void addFlag(Flags flags, CCUidSet uids, String username, String path, final OperationCompletionBlock completion) {

		// Validation: a null username, an empty uid set, an unknown folder or a folder type below
		// -1 all report false through completion and queue nothing.
		CCFolder folder = CanaryCoreAccountsManager.kGetFolder(path, username);
		if (username == null || uids.size() == 0 || folder == null || folder.type() < -1) {

			if (completion != null) {
				completion.call(false);
			}
			return;
		}

		this.queueMailCoreFolderOperation(new CCFolderMessageAddFlagOperation(username, path, uids, flags, completion));
	};

	public void addLabels(final ArrayList<String> labels, final Set uids, final String path, final int labelType) {
		// Queued as needing a connection, with no input checks before queueing.
		this.queueMailCoreFolderOperation(new CCFolderAddLabelOperation(path, uids, labels, labelType, false), true);
	};

	// Attempts to reverse operations
	public void attemptToReverseOps() {
		// Each operation that reports it can be reversed is removed before reverseOp is called;
		// the others stay for a later pass. The queue's monitor is held throughout.
		synchronized (activeReversibleQueue) {
			for (Object item : CCNullSafety.modifiableList(activeReversibleQueue)) {
				MailCoreReversibleOperation op = (MailCoreReversibleOperation) item;
				if (op.canReverseOp()) {
					activeReversibleQueue.remove(op);
					op.reverseOp();
				}
			}
		}

	}

	// Calls a serial queue to subsequently calls the
	// synchronize operations below
	public void attemptToSynchronize() {
		if (isPaused) { return; }

		// Reversal runs before the sync pass is scheduled, so undone work is handled first.
		this.attemptToReverseOps();

		// Passes go through the serial syncQueue, so two synchronize calls never overlap.
		syncQueue.executeAsync(this::synchronize);
	}

	public ArrayList checkpoints() {
		// Returns the live list itself; the monitor is released on return, so callers iterate it
		// outside that lock.
		synchronized (checkpointsQueue) {
			return checkpointsQueue;
		}

	}

	// Clears the online queue on the sync queue
	public void cleanup() {
		// executeSync blocks the caller until earlier sync tasks and this clear have run. Only the
		// online queue is emptied; parked offline operations survive.
		syncQueue.executeSync(()-> {
			lock.lock();
			this.operationsQueue.clear();
			shouldSortOnlineQueue.set( false);
			lock.unlock();
			return null;
		});
	}

	// Copy Moves a list of uids from one folder to another
	public void copyThreads(ArrayList ids, CCFolder source,  CCFolder target, int mode) throws Exception {

		// Unlike most request methods, this one signals a missing path by throwing instead of
		// through a callback.
		if (source.path() == null || target.path() == null) {

			throw new Exception("Destination folder is null");
		}
		this.queueMailCoreFolderOperation(new CCFolderCopyThreadOperation(source, ids, target, mode));
	}

	public void createFolder(final String name, final CCSession session, final OperationSuccessBlock succ, final OperationFailureBlock fail) {
		if (name == null || session == null || session.username() == null) {

			if (fail != null) {
				fail.call(null);
			}
			return;
		}

		this.queueMailCoreFolderOperation(new CCFolderCreateOperation(session.username(), name, succ, fail), true);
	}

	public void deleteFolderLocally(final CCFolder folder) {
		if (folder == null || folder.path() == null) { return; }

		// Queued without requiring a connection, so a local purge is not parked while offline.
		this.queueMailCoreFolderOperation(new CCFolderPurgeOperation(folder), false);
	};

	public void deleteFolderOnServer(final CCFolder folder, final OperationSuccessBlock succ, final OperationFailureBlock fail) {
		if (folder == null || folder.path() == null) {

			if (fail != null) {
				fail.call(null);
			}
			return;
		}

		this.queueMailCoreFolderOperation(new CCFolderDeleteOperation(folder, succ, fail), true);
	}



	public void deleteMessages() {};

	public void ensureMessages(ArrayList threads) {}

	public void expungeFolder(final CCFolder folder, final CCIMAPExpungeCompletionBlock block) 
	{
		// A folder without a path is dropped silently, with no callback.
		if (folder.path() == null) {
			return;
		}

		this.queueMailCoreFolderOperation(new CCFolderExpungeOperation(folder));
	}

	public void fetchAttachment(CCAttachment att, CCAttachmentProgressBlock progress, CCAttachmentCompletionBlock completion) {
		// The download is queued only when the key cache returns a key for the attachment's mid;
		// otherwise completion gets (null, false). completion must be non-null on those paths.
		if (att == null) {
			completion.call(null, false);
		} else if (!(CanaryCoreKeyCache.kKeys().validKeyForMid(att.mid) == null)) {
			this.queueMailCoreFolderOperation(new CCAttachmentDownloadOperation(att, progress, completion));
		} else {
			completion.call(null, false);
		}
	}

	public void loadMessageForFolder() {

	}

	// Determines if the op can be merged with something else on the queue
	public boolean mergeOperation(CCFolderBaseOperation op, ArrayList<CCFolderBaseOperation> queue) {
		if (!(op instanceof CCMergeableOperation)) { return false; }
		for (CCFolderBaseOperation q_op : queue) {
			if (q_op instanceof CCMergeableOperation) {
				CCMergeableOperation q_op_mergeable = (CCMergeableOperation) q_op;
				if (q_op_mergeable.canMergeOp(op)) {
					q_op_mergeable.mergeWithOp(op);
					op.mergedOperation();
					return true;
				}
			}
		}

		return false;
	}

	public void migrateMid(final String mid, final CCFolder oldFolder, final CCFolder newFolder, final CCIMAPMoveCompletionBlock block) {
		// Bad input is reported to block with an exception and success false; block must be
		// non-null.
		if (oldFolder.path() == null || newFolder.path() == null || mid == null) {
			block.call(new Exception("com.canary.migrate : Bad migration"), false, null);
			return;
		}

		this.queueMailCoreFolderOperation(new CCMigrateMessageOperation(oldFolder, newFolder, mid, block));
	}

	// Takes a list of messages and moves them to queue
	public void moveMessages(final ArrayList messages, final CCFolder oldFolder, CCFolder newFolder, final boolean preserveSource) {
		// Missing paths or an empty message list drop the request with no callback.
		if (oldFolder.path() == null || newFolder.path() == null || messages.size() <= 0) { return; }
		this.queueMailCoreFolderOperation(new CCFolderMessageMoveOperation(oldFolder, messages, newFolder, preserveSource), true);
	}

	//Moves uids from one folder to another
	public void moveUids(final CCUidSet uids, final CCFolder oldFolder, final CCFolder newFolder, final CCIMAPMoveCompletionBlock block) {

		// Both paths are needed. Otherwise block receives an exception, so it must be non-null.
		if (oldFolder.path() != null && newFolder.path() != null) {
			this.queueMailCoreFolderOperation(new CCFolderMoveThreadsOperation(oldFolder, newFolder, uids, block));
		} else {
			block.call(new Exception("com.canary.move : Missing source or target"), false, null);
		}
	}


	// Releases the concurrency slot held by the operation's class
	public void notifyOperationCompleted(CCFolderBaseOperation op) {
		// A limit of -1 means unlimited. synchronize never checks the counter for such classes, so
		// it is not decremented here either.
		if (op.numConcurrentAllowed() != -1) {
			String className = op.getClass().getName();
			// Decrements with a floor of 0, so an extra completion cannot drive the count
			// negative. For example, a count of 2 becomes 1, and a count of 0 stays 0.
			this.concurrencyDict.put(className, Math.max(0, (Integer) CCNullSafety.getMap(concurrencyDict, className, Integer.valueOf(0)) - 1));
		}
		// A freed slot may let a waiting operation of the same class run, so another pass is
		// scheduled.
		attemptToSynchronize();}

	public Integer numCheckpoints() {
		synchronized (this.checkpointsQueue) {
			return this.checkpointsQueue.size();
		}
	};

	public void pause() {
		this.isPaused = true;
	}

	public void persistAccount(CCSession session) {
		if (session.username() == null) { return; }
		// Queued without requiring a connection so account data is saved while offline.
		this.queueMailCoreFolderOperation(new CCAccountPersistOperation(session), false);
	}

	// Persist the account info
	public void persistAccounts() {
		this.queueMailCoreFolderOperation(new CCAccountsPersistOperation(), false);
	}

	// Persist the folder info
	public void persistFolder(final CCFolder folder) {
		if (folder == null && !folder.isSearchFolder) { return; }
		this.queueMailCoreFolderOperation(new CCFolderPersistOperation(folder), false);
	}

	public void persistFolders(final ArrayList<CCFolder> folders) {
		if (folders == null || folders.size() == 0) { return; }
		this.queueMailCoreFolderOperation(new CCFoldersPersistOperation(folders), false);
	}

	public void persistMessage(final CCMessage message) {
		this.queueMailCoreFolderOperation(new CCMessagePersistOperation(message), false);
	}

	/**
	 * Exceptions from the operation are logged and swallowed so they do not escape into the
	 * executor running it.
	 */
	private void executeOperation(CCFolderBaseOperation op) {
		try {
			op.runOperation();
		} catch (Exception e) {
			CCLog.e(TAG, "[OP-QUEUE] " + op.toString() + ": Caught Exception");
			e.printStackTrace();
		}
	}

	public void persistMessages(ArrayList messages, ArrayList active, ArrayList unread) {

	}

	public void purgeOperationsForSession(CCSession session) {
		this.purgeOperationsForSession(session, true);
	}

	/**
	 * Runs on syncQueue while holding lock. First each checkpoint drops its operations for the
	 * session. Then matching online operations are cancelled and removed. Matching offline
	 * operations are treated the same way only when purgeOfflineOperations is true.
	 */
	public void purgeOperationsForSession(final CCSession session, final boolean purgeOfflineOperations) {
		if (session == null) { return; }

		// Flush the queue of operations for this account
		syncQueue.executeAsync(() -> {
			lock.lock();
			try {
				synchronized (syncQueue) {
					for (MailCoreReversibleCheckpoint checkpoint : checkpointsQueue) {
						checkpoint.purgeOperationsForSession(session);
					}
				}
				// A hash set makes the folder-membership test in belongsToSession a quick lookup
				// for every queued operation.
				Set<CCFolder> sessionFolders = new HashSet<CCFolder>(session.folders());
				// Iterates a copy so that removing from operationsQueue inside the loop does not
				// disturb the iteration.
				for (CCFolderBaseOperation op : new ArrayList<CCFolderBaseOperation>(operationsQueue)) {
					if (belongsToSession(op, session, sessionFolders)) {
						op.cancelOperation();
						operationsQueue.remove(op);
					}
				}
			
				if (purgeOfflineOperations) {
					for (CCFolderBaseOperation op : new ArrayList<CCFolderBaseOperation>(offlineOperationsQueue)) {
						if (belongsToSession(op, session, sessionFolders)) {
							op.cancelOperation();
							offlineOperationsQueue.remove(op);
						}
					}
				} else {
					// Keep the parked offline operations so they can run once the account reconnects
					CCLog.d(TAG, "[Core][Queue][" + session.username() + "] Preserving " + offlineOperationsQueue.size() + " parked operation(s) across disconnect");
				}
			} finally {
				lock.unlock();
			}
		});

	};

	/**
	 * Defaults to requiring a connection.
	 */
	public void queueMailCoreFolderOperation(CCFolderBaseOperation op) {
		this.queueMailCoreFolderOperation(op, true);
	}

	//If operation is mergable, find and merge with existing
	public void queueMailCoreFolderOperation(final CCFolderBaseOperation op, final boolean requiresConnection) {

		// All queueing goes through the serial opsQueue, so requests are handled one at a time in
		// submission order.
		opsQueue.executeAsync(() -> {
			CCSession session = op.sessionForOperation();

			// Operations for a disabled session are cancelled, except account persistence, which
			// still goes through.
			if (session != null && !session.isEnabled() && !(op instanceof CCAccountPersistOperation)) {
				CCLog.e(TAG, "[Core][Queue][" + session.username() + "] Session is disabled: " + op);
				op.cancelOperation();
				return;
			}

			// Fast path: in the background, an operation allowed to run there runs at once on
			// syncQueue when it needs no connection or its session is online. It skips the queues,
			// merging, sorting and checkpoint recording.
			if (CanaryCoreUtilitiesManager.kUtils().isBackground() && op.runInBackground() &&
					(!requiresConnection || (session != null && session.isOnline()))) {
				syncQueue.executeAsync(()->
						this.runOperation(op));
			} else {
				lock.lock();

				try {
					// Only an operation that has a session and whose session is offline is parked.
					// An operation with no session goes to the online queue even if it requires a
					// connection.
					if (requiresConnection && session != null && !session.isOnline()) {
						CCLog.d(TAG, "[Core][Queue][" + session.username() + "] Waiting for connectivity: " + op);
						if (!this.mergeOperation(op, offlineOperationsQueue)) {
							offlineOperationsQueue.add(op);
							shouldSortOfflineQueue.set(true);
						}

					} else {
						CCLog.d(TAG, "[Core][Queue][" + (session != null ? session.username() : "Core") + "] Queuing: " + op);
						if (!this.mergeOperation(op, operationsQueue)) {
							operationsQueue.add(op);
							shouldSortOnlineQueue.set(true);
						}
					}


					// Registered even when the operation was merged, so the checkpoint still sees
					// it.
					if (shouldRecordReversibleOps && op instanceof MailCoreReversibleOperation) {
						activeCheckpoint.registerOperation(op);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					CCLog.e(TAG, "[Core][Queue][" + (session != null ? session.username() : "Core") + "] Exception while queuing: " + exception.getMessage() + ", operation: " + op);
					op.cancelOperation();
					return;
				} finally {
					lock.unlock();
				}


				// Runs after lock is released, because the pass it schedules takes lock itself on
				// syncQueue.
				this.attemptToSynchronize();
			}
		});

	}

	public void removeCustomFlags() {};

	// Removes a Flag from a list of uids in a folder for a given username
	public void removeFlag(Flags flags, CCUidSet uids, String username, String path) {
		this.removeFlag(flags, uids, username, path, null);
	}

	public void removeFlag(Flags flags, CCUidSet uids, String username, String path, final OperationCompletionBlock completion) {
		// Same validation as addFlag: a null username, an empty uid set, an unknown folder or a
		// folder type below -1 report false.
		CCFolder folder = CanaryCoreAccountsManager.kGetFolder(path, username);
		if (username == null || uids.size() == 0 || folder == null || folder.type() < -1) {
			if (completion != null) {
				completion.call(false);
			}
			return;
		}

		this.queueMailCoreFolderOperation(new CCFolderMessageRemoveFlagOperation(username, path, uids, flags, completion));
	}

	public void removeLabel(final String label, final ConcurrentHashMap sup_uids, final String username, final CCIMAPRemoveLabelCompletionBlock block) {
		// Queued as needing a connection, with no input checks.
		this.queueMailCoreFolderOperation(new CCFolderRemoveLabelOperation(username, sup_uids, label, block), true);
	}

	public void removeUids(CCUidSet uids, final CCFolder folder, final CCIMAPRemoveUidCompletionBlock block) {
		// A null or empty uid set or a pathless folder is reported to block as an exception when
		// block is non-null.
		if (uids == null || uids.size() <= 0 || folder.path() == null) {
			if (block != null) block.call(new Exception("Invalid uids and folder path"));
		} else {
			this.queueMailCoreFolderOperation(new CCFolderRemoveThreadOperation(folder, uids, block));
		}
	}

	public void renameFolder() {};

	 public void renderMessage(final CCMessage message, final CCFolder folder, final CCIMAPFolderSyncCompletionBlock completion, final int priority, final boolean isQuickLook) {
		// Any missing message, folder or folder path reports null to completion, which must be
		// non-null.
		if (message == null || folder == null) {
			completion.call(null);
			return;
		}

		if (folder.path() == null) {
			completion.call(null);
			return;
		}

		this.queueMailCoreFolderOperation(new CCMessageRenderOperation(folder, message, completion, priority,  isQuickLook));
	}

	/**
	 * Higher priority sorts first, and ties go to higher secondaryPriority. For example,
	 * priorities 10 and 1 put 10 first; with equal priority 5, secondaries 7 and 3 put 7 first.
	 * The method is synchronized so the lazy creation happens once.
	 */
	public synchronized Comparator reorderComparator() {
		if (comp == null) {
			comp = (Comparator<CCFolderBaseOperation>) (op1, op2) -> {

				if (op1.priority() != op2.priority()) { return Integer.compare(op2.priority(), op1.priority()); }

				Integer secondary = op1.secondaryPriority();

				return ((Integer) op2.secondaryPriority()).compareTo(secondary);

			};
		}

		return comp;
	}

	// Reorders the operations queue
	public void reorderFolderOperations() {
		// sorted by their priority
		if (shouldSortOnlineQueue.get()) {
			Collections.sort(operationsQueue, reorderComparator());
			shouldSortOnlineQueue.set(false);
		}

		if (shouldSortOfflineQueue.get()) {
			Collections.sort(offlineOperationsQueue, reorderComparator());
			shouldSortOfflineQueue.set(false);
		}
	}

	public void replaceCustomFlagsWithFlags() {};

	public void replaceMessage(final MimeMessage message, final String folderPath, final CCFolder folder, 
  final CCReplaceMessageProgressBlock progress, final CCReplaceMessageSuccessBlock success, final CCReplaceMessageFailureBlock failure) {
		// A pathless folder reports null to failure when failure is given.
		if (folder.path() == null) {
			if (failure != null) {
				failure.call(null);
			}
			return;
		}

		this.queueMailCoreFolderOperation(new CCReplaceMessageOperation(folder, folderPath, message, progress, success, failure));
	}

	public void resume() {
		this.isPaused = false;

		// Asks the active folder to sync quickly before restarting the pump.
		CanaryCoreActiveManager.kCore().activeFolderObject().synchronizeQuickly();

		this.attemptToSynchronize();
	}

	public void reverseCheckpoint(MailCoreReversibleCheckpoint checkpoint) {
		synchronized (checkpointsQueue) {
			// Removing a checkpoint that is absent leaves the list unchanged.
			checkpointsQueue.remove(checkpoint);
		}

		if (checkpoint != null) {
			if (checkpoint.reversibleOperations().size() > 0) {
				for (Object rev_op : checkpoint.reversibleOperations()) {
					// Each operation is inserted at index 0, so the checkpoint's operations end up
					// in reverse order. For example, A, B, C registered become C, B, A and are
					// reversed newest first.
					activeReversibleQueue.add(0, rev_op);
				}
			}

		}

		// The pass this schedules starts with attemptToReverseOps, unless paused.
		this.attemptToSynchronize();
	}

	// Reversible Operations
	public void reversibleCheckpointEnd() {
		// Stops recording and files the active checkpoint. The delegate is told only when a
		// checkpoint was actually filed.
		synchronized (checkpointsQueue) {
			shouldRecordReversibleOps = false;
			if (activeCheckpoint != null) {
				checkpointsQueue.add(activeCheckpoint);
				activeCheckpoint = null;
				checkpointDelegate.activeCheckpointWasRegistered();
			}
		}
	}

	public void reversibleCheckpointRecordTitle(String title, String subtitle, CCDrawable icon) {
		synchronized (checkpointsQueue) {
			// A checkpoint still recording is filed without notifying the delegate before the new
			// one starts.
			if (activeCheckpoint != null) {
				checkpointsQueue.add(activeCheckpoint);
				activeCheckpoint = null;
			}

			activeCheckpoint = new MailCoreReversibleCheckpoint(title, subtitle, icon);
			shouldRecordReversibleOps = true;
		}
	}

	// Dispatches the operation to the session queue it needs
	public void runOperation(final CCFolderBaseOperation op) {
		// A null operation returns here without scheduling another pass. That is how the
		// self-scheduling pump stops when synchronize finds nothing eligible.
		if (op == null) { return; }

		CCLog.d(TAG, "[Core][Queue][" + (op.sessionForOperation() != null ? op.sessionForOperation() : "") + "] Running: " + op);

		// Called before the counter update and before the executor is chosen.
		op.willDispatch();

		String className = op.getClass().getName();

		if (this.concurrencyDict.get(className) == null) {
			this.concurrencyDict.put(className, 0);
		}

		// The slot is taken before dispatch, so the next pass already sees the class at its new
		// count.
		this.concurrencyDict.put(className, (Integer) this.concurrencyDict.get(className) + 1);

		CCSession session = op.sessionForOperation();
		if (session != null) {
			// Executors are chosen in order: render, download, SMTP, and otherwise the IMAP queue.
			// The first matching flag wins.
			if (op.needsRenderQueue()) {
				session.imapRenderQueue.executeAsync(( ()-> {
					executeOperation(op);}));
			} else if (op.needsDownloadQueue()) {
				session.imapDownloadQueue().executeAsync(( ()-> {
					executeOperation(op);}));
			} else if (op.needsSMTPQueue()) {
				session.smtpQueue.executeAsync(( ()->
				{
					executeOperation(op);
				}));
			}  else {
				session.imapQueue.executeAsync(( ()->
{
					executeOperation(op);
				}));
			}
		} else {
			// Without a session the operation runs inline on the calling thread, which is
			// syncQueue when this comes from synchronize.
			this.executeOperation(op);
		}

		// Schedules the next pass so more operations can be dispatched while this one runs on its
		// executor.
		this.attemptToSynchronize();
	}

	public void saveMessageWithFolder() {};

	public void searchForDict(final ConcurrentHashMap<String, ArrayList<String>> searchDictionary, final String folderPath, final CCFolder folder, final CCIMAPCompletionBlock block) {
		if (searchDictionary == null || searchDictionary.size() == 0 || folder == null || folder.path() == null) {
			if (block != null) block.call(null);
		} else {
			// The dictionary is stored on the folder before the search is queued.
			folder.searchDict = searchDictionary;
			this.queueMailCoreFolderOperation(new CCFolderSearchOperation(searchDictionary, folderPath, folder, block));
		}

	}

	public void searchForTerm(String term, CCFolder folder) {
		if (term == null || term.length() == 0 || folder == null || folder.path() == null) { return; }
		// The term is stored on the folder before the search is queued.
		folder.searchTerm = term;
		this.queueMailCoreFolderOperation(new CCFolderSearchOperation(term, folder));
	}

	/**
	 * Here the session is identified by a String. The operation is returned so the caller keeps a
	 * handle on it; a null session returns null and queues nothing.
	 */
	public CCSendMessageOperation sendMessageWithSession(String session, final MimeMessage message, CCOutboxMessageProgressBlock progress, CCOutboxMessageSuccessBlock succ, CCOutboxMessageFailureBlock fail) {
		if (session == null) { return null; }
		CCSendMessageOperation op = new CCSendMessageOperation(session, message, progress, succ, fail);
		this.queueMailCoreFolderOperation(op);
		return op;
	}

	public void setLabels(final ArrayList labels, final CCUidSet uids, final String uim, final String path, final CCIMAPSetLabelsCompletionBlock block) {
		this.queueMailCoreFolderOperation(new CCFolderSetLabelsOperation(uids, path, uim, labels, block), true);
	}

	public void synchronize()
	{
		// Each pass dispatches at most one operation. The queues are sorted, the offline queue is
		// checked first, and the online queue only when nothing offline qualified.
		lock.lock();

		this.reorderFolderOperations();


		CCFolderBaseOperation op = null;
		if (offlineOperationsQueue.size() > 0) {
			for (CCFolderBaseOperation loop_op : offlineOperationsQueue) {
				// An operation is skipped while its class is at its limit. For example, with a
				// limit of 2 and 2 running, the loop moves on to the next operation.
				if (loop_op.numConcurrentAllowed() != -1) {
					String className = loop_op.getClass().getName();
					if (((Integer) CCNullSafety.getMap(concurrencyDict, className, Integer.valueOf(0))) >= loop_op.numConcurrentAllowed()) { continue; }
				}

				// A parked operation is eligible only once its session exists, is online, and its
				// own condition holds.
				if (loop_op.sessionForOperation() != null && loop_op.sessionForOperation().isOnline() && loop_op.isConditionSatisfied()) {
					op = loop_op;
					break;
				}
			}

			// Removed after the loop, so the list is not changed while it is being iterated.
			if (op != null) { offlineOperationsQueue.remove(op); }
		}

		if (op == null) {
			if (operationsQueue.size() > 0) {

				for (CCFolderBaseOperation loop_op : operationsQueue) {
					if (loop_op.numConcurrentAllowed() != -1) {
						String className = loop_op.getClass().getName();
						if ((Integer) ObjectUtils.defaultIfNull(concurrencyDict.get(className), 0) >= loop_op.numConcurrentAllowed()) { continue; }
					}

					// Online operations need only their condition; connectivity is not rechecked
					// here.
					if (loop_op.isConditionSatisfied()) {
						op = loop_op;
						break;
					}
				}

				if (op != null) { operationsQueue.remove(op); }
			}

		}

		// lock is released before dispatch, since runOperation may run the operation inline and
		// schedules further passes.
		lock.unlock();
		this.runOperation(op);

	};

	public void synchronizeGmailSpecialLabelsForFolder(final CCFolder folder) {
		if (folder == null) { return; }

		// Queue a Gmail label sync unless one is already registered for the folder
		synchronized (folder) {
			if (folder.path() != null && !folder.isRegisteredForLabelSync) {
				this.queueMailCoreFolderOperation(new CCFolderGmailServerLabelsOperation(folder));
			}

		}
	};

	public void synchronizeIdleContentForFolder(final CCFolder folder) {
		// Skips folders without a path or already registered for idle sync.
		if (folder == null || folder.path() == null || folder.isRegisteredForIdleSync) { return; }

		this.queueMailCoreFolderOperation(new CCFolderIdleSynchronizationOperation(folder));
	}

	public void synchronizeLocalContentForAccount(final CCSession session, final OperationCompletionBlock block) {
		if (session == null) {

			if (block != null) {
				block.call(false);
			}
			return;
		}

		// Locks on the registration flag object, so concurrent calls for one session cannot both
		// pass the checks and queue twice.
		synchronized (session.isRegisteredForLocalSync) {
			if (session.username() == null || session.hasSynchronizedLocally) {
				if (block != null) {
					block.call(false);
				}
				return;
			}

			if (session.isRegisteredForLocalSync.get()) {
				if (block != null) {
					block.call(false);
				}
				return;
			}

			// Queued without a connection requirement, since it works on local content.
			this.queueMailCoreFolderOperation(new CCAccountLocalSyncOperation(session, block),
					false);
		}
	}

	public void synchronizeLocalContentForFolder(final CCFolder folder, final OperationCompletionBlock block) {
		if (folder == null) {

			if (block != null) {
				block.call(false);
			}
			return;
		}

		synchronized (folder) {
			// Skips folders already registered, already synced locally, or without a path,
			// reporting false.
			if (folder.isRegisteredForLocalSync || folder.mHasFinishedLocalSync || folder.path() == null) {

				if (block != null) {
					block.call(false);
				}
				return;
			}

			// Active folders get priority 10 and others 1, so the comparator places the active
			// folder's local sync first.
			this.queueMailCoreFolderOperation(new CCFolderLocalSyncOperation(folder, folder.isActive() ? 10 : 1, block),
					false);
		}
	}

	public void synchronizeServerContentForAccount(final CCSession session) {
		this.synchronizeServerContentForAccount(session, null);
	}

	public void synchronizeServerContentForAccount(final CCSession session, final OperationCompletionBlock completion) {
		if (session == null) {
			if (completion != null) {
				completion.call(false);
			}
			return;
		}

		synchronized (session) {
			// A session without a username or one that is disabled reports false.
			if (session.username() == null || !session.isEnabled()) {
				if (completion != null) {
					completion.call(false);
				}
				return;
			}

			if (session.isRegisteredForServerSync) {
				if (completion != null) {
					completion.call(false);
				}
				return;
			}

			this.queueMailCoreFolderOperation(new CCAccountServerSyncOperation(session, completion));
		}
	}

	public void synchronizeServerContentForFolder(final CCFolder folder, final OperationCompletionBlock block) {
		if (folder == null) {
			if (block != null) {
				block.call(false);
			}
			return;
		}

		synchronized (folder) {
			// A server download is queued only when the folder's index says a fetch is needed;
			// otherwise false is reported.
			if (folder.isRegisteredForServerSync || folder.path() == null || !folder.index.needsFetch()) {
				if (block != null) {
					block.call(false);
				}
				return;
			}

			this.queueMailCoreFolderOperation(new CCFolderDownloadMessagesOperation(folder, block));
		}
	}

	public void synchronizeServerFolderStatus(final CCFolder folder) {
		this.synchronizeServerFolderStatus(folder, null);
	}

	public void synchronizeServerFolderStatus(final CCFolder folder, final OperationCompletionBlock block) {
		if (folder == null) {
			if (block != null) {
				block.call(false);
			}
			return;
		}

		// Replay any persisted pending moves for this folder's account
		CanaryCoreMoveManager.kMover().replayJournal(folder.session());

		synchronized(folder.isRegisteredForStatusSync) {

			// A status operation is queued only when none is registered and the folder has a path;
			// otherwise false is reported.
			if (!folder.isRegisteredForStatusSync.get() && folder.path() != null) {
				CCLog.d(TAG, "[SS] Triggering sync for: " + folder);
				this.queueMailCoreFolderOperation(new CCFolderStatusOperation(folder, block));
			} else {
				if (block != null) {
					block.call(false);
				}
			}
		}
	}

	public void undo() {
		MailCoreReversibleCheckpoint checkpoint = null;
		synchronized (checkpointsQueue) {
			// Takes the newest checkpoint. With an empty list get(-1) throws
			// IndexOutOfBoundsException, so callers can check numCheckpoints first.
			checkpoint = checkpointsQueue.get(checkpointsQueue.size() - 1);
			checkpointsQueue.remove(checkpoint);
		}


		this.reverseCheckpoint(checkpoint);
	}

	public void validateSentMessageForSession(final CCSession session, final String msgID, final MimeMessage message, final CCSentMessageCompletionBlock completion) {
		// Missing inputs report 0, false and an exception; completion must be non-null.
		if (session == null || session.sent() == null || msgID == null || message == null) {
			completion.call(0L, false, new Exception("com.canary.sync \"Validation failure due to bad info\""));
			return;
		}

		this.queueMailCoreFolderOperation(new CCSentValidateOperation(session, msgID, message, completion));
	}


}
