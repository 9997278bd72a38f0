/*
 * Fetches an account's folder list from the server, through Exchange or IMAP, and reconciles it
 * with the folders held in the session. Server folders missing locally are added, and local-only
 * Outbox, Snoozed and Send Later folders are ensured. Local paths the server no longer reports are
 * deleted. New folders are then persisted and Starred is created if absent. Dependent managers
 * (snooze, tracking, pinned threads, outbox, links, notifications) are resynchronized, and
 * notifications are posted. The fetch is asynchronous: runOperation only starts it, and the shared
 * callback finishes the operation on every path.
 */
package managers.mailcorefolderoperations;

import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSendingManager;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchFoldersBlock;
import managers.mailcorefolderoperations.blocks.OperationCompletionBlock;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.server.CanaryCoreTrackingManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCRemoteFolder;
import objects.CCSession;

import shared.CCLog;
import shared.CCNotificationsManager;

public class CCAccountServerSyncOperation extends CCFolderBaseOperation {
    private static String TAG = "[AccSS]";

    private CCSession session;
    public OperationCompletionBlock completion;

    public CCAccountServerSyncOperation(CCSession session, OperationCompletionBlock completion) {
        super();
        this.session = session;
        this.completion = completion;
        // The flag is set as soon as the operation is built; completeOperation and cancelOperation
        // both clear it.
        session.isRegisteredForServerSync = true;
    }

    @Override
    public int priority() {
        return 9;
    }

    @Override
    public CCSession sessionForOperation() {
        return this.session;
    }

    @Override
    public void runOperation() {
        super.runOperation();
        // Aliases are refreshed before the folder fetch starts, not after reconciliation.
        session.updateAliasesIfNeeded();

        CCIMAPFetchFoldersBlock fetchBlock = (err, folders) -> {
            // A fetch error ends the run through completeOperation, not cancelOperation, so the
            // completion block still receives true and nothing is reconciled.
            if (err != null) {
                CCLog.d(TAG, "Failed to fetch folders with error: " + err + " for session " + session.username());

                completeOperation();
                return;
            }
            // An empty list is only logged; processing continues, so every local path except the
            // local-only ones below ends up deleted.
            if (folders != null && folders.isEmpty()) {
                CCLog.d(TAG, "No folders returned for session " + (session != null ? session.username() : "null"));
            }
            // Starts as every path the session holds; each path the server reports is removed, and
            // what remains is treated as deleted on the server.
            Set<String> localFolders = new HashSet<>();
            for (CCFolder folder : session.folders()) {
                localFolders.add(folder.path());
            }

            // True only when the session had no folders, in which case an extra
            // AccountSyncedNewFolders notification is posted at the end.
            boolean isInitialFetch = localFolders.size() == 0;

            ArrayList<CCFolder> foldersToSave = new ArrayList<>();
            for (Object object : folders) {

                // An Exception inside the list aborts the whole sync with a normal completion,
                // skipping deletions, persistence and all manager syncs.
                if (object instanceof Exception) {
                    Exception e = (Exception) object;
                    completeOperation();
                    return;
                }

                CCFolder folder = null;
                String path = null;
                // Remote folders are wrapped right away to read their path; IMAP folders read the
                // path from getFullName and are wrapped only if the session lacks that path.
                if (object instanceof CCRemoteFolder) {
                    folder = new CCFolder(object, session);
                    path = folder.path();
                }
                else if (object instanceof IMAPFolder) {
                    folder = null;
                    path = ((IMAPFolder)object).getFullName();
                }

                // Elements of any other type leave path null and are ignored.
                if (path == null) {
                    continue;
                }

                if (!session.hasFolderForPath(path)) {
                    if (folder == null) {
                        folder = new CCFolder(object, session);
                    }

                    // A new folder is queued for saving only if the session accepts it.
                    if (session.attemptToAddFolder(folder)) {
                        foldersToSave.add(folder);
                    }
                }
                // Removed whether the folder was new or already present, so only paths absent from
                // the server stay deletion candidates.
                localFolders.remove(path);
            }

            // Local-only folders are rebuilt on every sync and queued for saving only when
            // attemptToAddFolder returns true.
            CCFolder outbox = new CCFolder("Local/Outbox", "Outbox", null, session, -5);
            outbox.setFolderType(-5);
            outbox.displayName = "Outbox";
            if (session.attemptToAddFolder(outbox)) {
                foldersToSave.add(outbox);
            }

            CCFolder snooze = new CCFolder("CanaryLocal/Snoozed", "Snoozed", null, session, -6);
            snooze.setFolderType(-6);
            snooze.displayName = "Snoozed";
            if (session.attemptToAddFolder(snooze)) {
                foldersToSave.add(snooze);
            }

            CCFolder sendLaterFolder = new CCFolder("Local/Scheduled", "Send Later", null, session, -7);
            sendLaterFolder.setFolderType(-7);
            sendLaterFolder.displayName = "Send Later";
            if (session.attemptToAddFolder(sendLaterFolder)) {
                foldersToSave.add(sendLaterFolder);
            }

            // Local-only paths, including Starred, are never returned by the server, so they are
            // taken out of the deletion candidates here.
            localFolders.remove(outbox.path());
            localFolders.remove(snooze.path());
            localFolders.remove("Local/Starred");
            localFolders.remove("Local/Scheduled");

            // Clean up folders that exist locally but weren't returned by the server
            if (localFolders.size() > 0) {
                for (String folder : localFolders) {
                    CCLog.d(TAG, "DELETING FOLDER: " + folder + " for session " + session.username());
                    CCFolder oldFolder = session.folderForPath(folder);
                    oldFolder.mUsername = new AtomicReference<>(session.username());

                    session.attemptToRemoveFolder(oldFolder);
                    CCFolderSynchronizationManager.kSync().deleteFolderLocally(oldFolder);
                }
            }

            // New folders are persisted only after stale ones are removed, and sanitizing runs on
            // the final folder set.
            CCFolderSynchronizationManager.kSync().persistFolders(foldersToSave);
            session.sanitizeFolders();

            if (session.isEnabled()) {
                CanaryCoreAccountsManager.kAccounts().enableAccount(session);
            }

            // Starred is ensured after the account is enabled; createStarredFolderIfNeeded enables
            // the account again if it has to create the folder.
            createStarredFolderIfNeeded();

            session.validate();

            CanaryCoreSnoozeManager.kSnooze().synchronizeServerSnoozeSession(session);
            CanaryCoreTrackingManager.kTrack().synchronizeServerTrackedSession(session);
            CanaryCorePinnedThreadsManager.kPinned().synchronizeServerPinnedThreadsForSession(session);
            CanaryCoreSendingManager.kSender().synchronizeLocalOutboxMessagesForSession(session);
            CanaryCoreLinkManager.kLinks().registerSession(session);
            CCNotificationsManager.kNotifier().subscribeAccount(session);
            session.fetchSubscribedUids();

            if (session.useExchange) {
                session.persist();
            }

            if (this.completion != null) {
                this.completion.call(true);
            }

            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.FoldersChanged, session);
            if (isInitialFetch) {
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AccountSyncedNewFolders, session);
            }

            if (session != null && session.sent() != null) {
                session.validateOutboxmsgs();
            }

            completeOperation();
            session.isRegisteredForServerSync = false;
        };

        // Both paths deliver their result to fetchBlock; runOperation itself never completes the
        // operation.
        if (session.useExchange) {
            session.exchange().fetchFoldersWithCompletion(fetchBlock);
        }
        else {
            session.imap().getAllFolders(fetchBlock);
        }
    }

    /**
     * Creates Starred with type -2 and an empty string array, persists it only if the session
     * accepts it, and re-enables an enabled account so the new folder is picked up.
     */
    public void createStarredFolderIfNeeded() {
        CCFolder starred = session.starred();
        // Create the starred folder if the session has none.
        if (starred == null) {
            starred = new CCFolder("Local/Starred", "Starred", new String[0], session, -2);
            starred.setFolderType(-2);
            starred.displayName = "Starred";
            if (session.attemptToAddFolder(starred)) {
                CCFolderSynchronizationManager.kSync().persistFolder(starred);
            }
            if (session.isEnabled()) {
                CanaryCoreAccountsManager.kAccounts().enableAccount(session);
            }
        }
    }

    @Override
    public void completeOperation() {
        // Clears the registration flag and reports true to the completion block after the base
        // class has completed.
        super.completeOperation();
        session.isRegisteredForServerSync = false;
        if (this.completion != null) {
            this.completion.call(true);
        }
    }

    @Override
    public void cancelOperation() {
        // Cancellation reports false, after clearing the flag.
        super.cancelOperation();
        session.isRegisteredForServerSync = false;
        if (this.completion != null) {
            this.completion.call(false);
        }
    }

    @Override
    public boolean shouldShowStatusMessage() {
        // No status is shown for this operation, so statusMessage is not displayed for it.
        return false;
    }

    @Override
    public String statusMessage() {
        return "Syncing Folders";
    }

    @Override
    public String toString() {
        return "Syncing folders from server for account: " + session.username();
    }
}
