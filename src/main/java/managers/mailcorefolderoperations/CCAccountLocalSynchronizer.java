/*
 * Loads an account's stored folders into its session once per session and then brings local state
 * up to date. Folders read from the realm get their special types, are added to the session, and
 * are re-saved only when their serialized hash changed or they were never persisted. After
 * sanitizing, snooze, tracking and outbox data are synced in the calling thread, while pinned
 * threads are synced on a shared serial background queue. The session is then marked as loaded, a
 * synced-locally notification is posted and the folder selection view is refreshed.
 */
package managers.mailcorefolderoperations;

import async.SerialExecutor;

import java.util.ArrayList;

import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSendingManager;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.server.CanaryCoreTrackingManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCSession;

import shared.CCRealm;

public class CCAccountLocalSynchronizer {
    /**
     * Created on the first call to executor() and shared by all sessions, so pinned-thread syncs
     * from different accounts run one after another.
     */
    private static SerialExecutor mQueue;

    private static SerialExecutor executor() {
        if (mQueue == null) {
            mQueue = new SerialExecutor("canary.account.loader");
        }

        return mQueue;
    }

    public static void synchronize(CCSession session) {
        // The flag is set before any work starts, so a repeat call returns at once even if the
        // first call is still running or failed partway.
        if (session.hasSynchronizedLocally) {
            return;
        }
        session.hasSynchronizedLocally = true;

        ArrayList<CCFolder> folders = CCRealm.kRealm().foldersForAccount(session);

        if (session.useExchange) {
            Object exchangeRootData = session.exchangeRootData;
        }

        for (CCFolder folder : folders) {
            // Stored folders do not keep their special types here: the outbox path is forced to -5
            // and snooze folders to -6 before they are attached.
            if (folder.path().equals("Local/Outbox")) {
                folder.setFolderType(-5);
            }
            else if (folder.isSnoozeFolder) {
                folder.setFolderType(-6);
            }
            session.attemptToAddFolder(folder);
        }

        ArrayList<CCFolder> foldersToUpdate = new ArrayList<>();
        // A folder is saved only when its hash differs from the last persisted one or it was never
        // persisted; for example, a hash of 42 against a stored 42 on a persisted folder is
        // skipped. The new hash is recorded before the save.
        for (CCFolder folder : folders) {
            int hash = folder.serializedHash();
            if ((hash != folder.lastPersistedHash() || !folder.isPersisted)) {
                folder.setLastPersistedHash(hash);
                foldersToUpdate.add(folder);
            }
        }

        if (foldersToUpdate.size() > 0) {
            CCRealm.kRealm().saveFolders(foldersToUpdate);
        }


        session.sanitizeFolders();

        if (session.snoozed() != null) {
            CanaryCoreSnoozeManager.kSnooze().synchronizeServerSnoozeSession(session);
        }

        CanaryCoreTrackingManager.kTrack().synchronizeServerTrackedSession(session);

        // Runs asynchronously, so synchronize returns and posts its notification before pinned
        // threads finish syncing.
        executor().executeAsync(() -> {
            CanaryCorePinnedThreadsManager.kPinned().synchronizeServerPinnedThreadsForSession(session);
        });

        if (session.outbox() != null) {
            CanaryCoreSendingManager.kSender().synchronizeLocalOutboxMessagesForSession(session);
        }

        session.hasLoadedLocalFolders = true;

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationAccountSyncedLocally, session);
        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
    }
}
