/*
 * Loads a folder's locally stored threads one page of up to LENGTH thread ids at a time and hands
 * them to the folder as headers. Each run fetches from localSyncOffset and then advances it. Once
 * a page comes back empty, mHasFinishedLocalSync makes later runs skip straight to completion. On
 * the first page, pinned threads for the session are added as well. Active folders and type 2
 * folders with threads to show are organized before finishing. Every finishing path bumps the
 * folder's modseq, notifies delegates, refreshes the mail selection view and calls
 * completeOperation. completeOperation reports success to the completion block and refreshes
 * send-later data for schedule folders.
 */
package managers.mailcorefolderoperations;

import caches.CanaryCoreThreadCache;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import managers.CanaryCoreSendLaterManager;
import managers.mailcorefolderoperations.blocks.OperationCompletionBlock;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import org.apache.commons.lang3.ObjectUtils;

import shared.CCLog;
import shared.CCRealm;

public class CCFolderLocalSyncOperation extends CCFolderBaseOperation {
    /**
     * Page size for each run, for example offsets 0, 100 and 200 on three runs.
     */
    public static final int LENGTH = 100;
    private static String TAG = "[LOCAL]";
    int preferredPriority;
    public OperationCompletionBlock completion;

    public CCFolderLocalSyncOperation(CCFolder folder) {}

    public CCFolderLocalSyncOperation(CCFolder folder, int priority, OperationCompletionBlock completion) {
        super(folder);
        CCSession session = folder.session();
        if(session != null) {
            CCLog.d(TAG, "[" + session.username() + "][" + folder.localizedDisplayName() + "] Queued");
        }
        folder.isRegisteredForLocalSync = true;
        this.preferredPriority = priority;
        this.completion = completion;
    }


    public CCSession sessionForOperation() {
        return folder.session();
    }


    /**
     * A cancelled run reports false to the completion block, while a normal finish reports true
     * through completeOperation.
     */
    public void cancelOperation() {
        super.cancelOperation();
        if (this.completion != null) {
            this.completion.call(false);
        }
        this.folder().isRegisteredForLocalSync = false;
    }

    /**
     * The folder is unregistered and the completion block is called before the base completion
     * runs, and schedule folders also refresh send-later data for the session.
     */
    public void completeOperation() {
        this.folder.isRegisteredForLocalSync = false;
        if (this.completion != null) {
            this.completion.call(true);
        }
        if (this.folder.isScheduleFolder() && this.folder.session() != null) {
            CanaryCoreSendLaterManager.kSendLater().refreshForSession(this.folder.session().username());
        }
        super.completeOperation();
    }


    public int priority() {
        return 9;
    }

    /**
     * The priority given at construction is exposed here, while priority() stays fixed at 9 for
     * every local sync.
     */
    public int secondaryPriority() {
        return this.preferredPriority;
    }


    public void runOperation() {
        super.runOperation();
        // A folder already fully loaded from local storage, or one without a session, completes
        // without fetching.
        if (folder().mHasFinishedLocalSync || folder().session() == null) {
            if (folder.session() != null) {
                CCLog.d(TAG, "[" + folder.session().username() + "][" + folder.localizedDisplayName() + "] Ignored");
            }
            folder.isRegisteredForLocalSync = false;
            completeOperation();
            return;
        }
        CCLog.d(TAG, "[" + folder().session().username() + "][" + folder.localizedDisplayName() + "] Trying");
        String session = folder().session().username();
        CCLog.d(TAG, "[" + session + "][" + folder.localizedDisplayName() + "] Started");

        // Loads the next page of locally stored threads, starting at the folder's local offset
        CCRealm.kRealm().fetchTidsForFolder(folder().path(), session, folder().localSyncOffset, LENGTH, tids -> {
            Set<CCThread> threadsToShow = CanaryCoreThreadCache.getCache().threadsForTids(tids);

            // A null result from the thread cache becomes an empty set, so an unknown page takes
            // the empty-result path below.
            if (threadsToShow == null) {
                threadsToShow = new HashSet<>();
            }

            // Threads are snapshotted for the folder's current type only while the folder is
            // active.
            if (folder().isActive()) {
                int currentType = folder().type();
                for (CCThread thread : threadsToShow) {
                    thread.snapshotForType(currentType);
                }
            }
            // Pinned threads are added only on the first page, at offset 0, so later pages never
            // add them again. A thread missing from the pin cache counts as pinned, and threads
            // the folder considers redundant are left out.
            if (folder.localSyncOffset == 0) {
                Set<String> pinnedMids = CanaryCorePinnedThreadsManager.kPinned().pinnedMidsForSession(session);
                for (String mid : ObjectUtils.defaultIfNull(CCNullSafety.newSet(pinnedMids), new HashSet<String>())) {
                    CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
                    if (thread == null) {
                        continue;
                    }
                    thread.setIsPinned(CanaryCorePinnedThreadsManager.kPinned().pinThreadsCache.getOrDefault(thread.tid, true));
                    if (!folder.isThreadRedundant(thread)) {
                        threadsToShow.add(thread);
                    }
                }
            }
            CCLog.d(TAG, "[" + session + "][" + folder.localizedDisplayName() + "] Loaded: " + threadsToShow.size() + " headers for display");
            folder.updateThreadHeaders(threadsToShow);
            // The offset advances by the full page size even when fewer ids came back; a page of
            // 40 ids at offset 100 still moves it to 200.
            folder.localSyncOffset += LENGTH;

            // An empty page is what marks local sync as finished, so the following run is ignored
            // at the top of runOperation.
            if (tids.size() == 0) {
                folder.mHasFinishedLocalSync = true;
            }

            // Inactive folders other than type 2 finish without organizing threads.
            if (!folder.isActive() && folder.type() != 2) {
                folder.setModseq(folder.modseq() + 1);
                folder.notifyDelegates();
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
                folder.isRegisteredForLocalSync = false;
                CCLog.d(TAG, "[" + session + "][" + folder.localizedDisplayName() + "] Finished");
                this.completeOperation();
                return;
            }

            if (threadsToShow.size() <= 0) {
                folder.setModseq(folder.modseq() + 1);
                folder.notifyDelegates();
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
                folder.isRegisteredForLocalSync = false;
                CCLog.d(TAG, "[" + session + "][" + folder.localizedDisplayName() + "] Finished");
                this.completeOperation();
                return;
            }

            // The organize callback holds the operation only weakly; if it has been collected by
            // then, the callback does nothing and no completion is reported from it.
            WeakReference op = new WeakReference(this);
            CCSession finalSessionContext = folder.session();
            folder.organizeThreadsWithCompletionBlock(() -> {
                CCFolderLocalSyncOperation tOp = (CCFolderLocalSyncOperation) op.get();
                if (tOp != null) {
                    tOp.folder.setModseq(tOp.folder.modseq() + 1);
                    tOp.folder.notifyDelegates();
                    CanaryCoreViewManager.kViews().refreshMailSelectionView();
                    tOp.folder.isRegisteredForLocalSync = false;
                    if (finalSessionContext != null) {
                        CCLog.d(TAG, "[" + finalSessionContext.username() + "][" + tOp.folder.localizedDisplayName() + "] Finished");
                    }
                    tOp.completeOperation();
                }
            });
        });
    }

    public String statusMessage() {
        return "Fetching Local Messages";
    }

    public boolean shouldShowStatusMessage() {
        return true;
    }

    public String toString() {
        return "Fetching local messages";
    }
}
