/*
 * Queued operation that loads one account's folders from local storage and then brings the account
 * online. Its constructor marks the session as registered for local sync. runOperation first runs
 * CCAccountLocalSynchronizer.synchronize, then, for an enabled session, enables the account, syncs
 * the local outbox and fetches subscribed UIDs, then indexes fetched UIDs and validates outbox
 * messages. Both phases are timed through Executor.measure under labels that include the username.
 * Success reports true to the completion block, an exception cancels and reports false, and every
 * finishing path clears the registration flag.
 */
package managers.mailcorefolderoperations;

import async.Executor;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreSendingManager;
import managers.mailcorefolderoperations.blocks.OperationCompletionBlock;

import objects.CCNullSafety;
import objects.CCSession;

import shared.CCNotificationsManager;

public class CCAccountLocalSyncOperation extends CCFolderBaseOperation {
    private CCSession session;
    public OperationCompletionBlock completion;

    public CCAccountLocalSyncOperation(CCSession session, OperationCompletionBlock completion) {
        super();
        this.session = session;
        // The flag is set as soon as the operation is built, so the session reads as registered
        // before the operation runs.
        session.setIsRegisteredForLocalSync(true);
        this.completion = completion;
    }

    @Override
    public int priority() {
        return 10;
    }

    @Override
    public int secondaryPriority() {
        // nullSafeEquals tolerates a null activeSession; the account the user is looking at gets
        // 10 and every other account gets 5, so the active account sorts ahead among operations of
        // equal priority.
        boolean isActiveSession = CCNullSafety.nullSafeEquals(CanaryCoreActiveManager.kCore().activeSession, session);
        return isActiveSession ? 10 : 5;
    }

    @Override
    public CCSession sessionForOperation() {
        return this.session;
    }

    @Override
    public void runOperation() {
        super.runOperation();
        // Folders are loaded from disk first, so the enable step below works on a session whose
        // local folders are already attached.
        Executor.measure(() -> {
            CCAccountLocalSynchronizer.synchronize(this.session);
        }, "[" + session.username() + "] Local Sync Took: ");

        Executor.measure(() -> {
            try {
                if (session.isEnabled()) {
                    CanaryCoreAccountsManager.kAccounts().enableAccount(session);
                    CanaryCoreSendingManager.kSender().synchronizeLocalOutboxMessagesForSession(session);
                    session.fetchSubscribedUids();
                }

                CCNotificationsManager.kNotifier().indexFetchedUids(session);

                if (session != null && session.sent() != null) {
                    session.validateOutboxmsgs();
                }

                session.setIsRegisteredForLocalSync(false);
                completeOperation();
            } catch (Exception e) {
                e.printStackTrace();
                cancelOperation();
            }
        }, "[" + session.username() + "] Enable Took: ");
    }

    @Override
    public void completeOperation() {
        session.setIsRegisteredForLocalSync(false);

        // The completion block runs before super.completeOperation, so it sees the operation as
        // not yet finished in the base class.
        if (this.completion != null) {
            this.completion.call(true);
        }
        super.completeOperation();
    }

    @Override
    public void cancelOperation() {
        // Unlike completeOperation, cancellation runs the base class first and reports false
        // afterwards.
        super.cancelOperation();
        if (this.completion != null) {
            this.completion.call(false);
        }
        session.setIsRegisteredForLocalSync(false);
    }

    @Override
    public boolean shouldShowStatusMessage() {
        return true;
    }

    @Override
    public String statusMessage() {
        return "Syncing Folders";
    }

    @Override
    public String toString() {
        return "Syncing folders from disk for account: " + session.username();
    }
}
