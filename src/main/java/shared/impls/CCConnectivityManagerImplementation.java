/*
 * Keeps each account session's connectivity state in step with the network and account settings: 0
 * offline, 1 connecting and 2 connected, as the logs show. An update tick adds elapsed time into
 * accumDt and, once past kValidationDuration, queues validate on a serial queue. validate resets
 * stalled connects, then connects, reconnects or disconnects each session. connectSession marks a
 * session as connecting and either checks IMAP directly in the background or runs a CCAccountLogin
 * whose callbacks end in sessionDidConnect, sessionDidFailToConnect or sessionDidCancelConnect.
 * Disconnecting purges sync work, clears folder sync flags and closes sockets on each session's
 * queues, and concurrent sets keep the same socket from being closed twice at once.
 */
package shared.impls;

import async.SerialExecutor;

import classes.CCAccountLogin;
import classes.TimeConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreDrawingManager;
import managers.CanaryCoreSendingManager;
import managers.CanaryCoreUtilitiesManager;
import managers.login.blocks.MSALFailureBlock;
import managers.login.blocks.MSALSuccessBlock;
import managers.login.blocks.ReachableBlock;
import managers.login.blocks.UnReachableBlock;
import managers.mailcorefolderoperations.CCFolderOperationsRecorder;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.render.CCUpdateDelegate;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCIMAPSession;
import objects.CCNullSafety;
import objects.CCOAuthFlow;
import objects.CCProperties;
import objects.CCSMTPSession;
import objects.CCSession;
import objects.MailCoreAccountRegistedListener;

import resource.LocalStrings;

import shared.CCAuthState;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCNotificationsManager;
import shared.CCTime;

public abstract class CCConnectivityManagerImplementation implements CCUpdateDelegate, MailCoreAccountRegistedListener {
    public static final String IS_NETWORK_AVAILABLE ="isNetworkAvailable";
    protected static String TAG = "[Connectivity]";
    /** authFlow of the oauth flow */
    public CCOAuthFlow authFlow;
    /**
     * Time added up since the last validation. Adding kValidationDuration + 1 or more forces
     * validate on the next update tick.
     */
    public double accumDt;
    /**
     * validate reads this as the overall network flag: true connects offline enabled sessions,
     * false disconnects online ones.
     */
    public boolean isConnected;
    /**
     * Threshold for accumDt in update. validate is queued once accumDt is strictly greater than
     * 10.
     */
    public static int kValidationDuration = 10;
    /**
     * A session left in the connecting state longer than this is put back to offline by
     * resetStalledConnectIfNeeded.
     */
    public static int kConnectStallSeconds = 90;
    public boolean isInBackground;
    /**
     * Set back to true by reCheckVPNStatus.
     */
    protected boolean shouldShowVPNDialog = true;
    /**
     * Created lazily by cachedExecutor and shared by all instances, because it is static.
     */
    private static ExecutorService mCachedExecutor;
    /** Accounts that we are waiting to login to completion */
    public ArrayList<Object> accountsToLogin = new ArrayList<>();
    /** Block to execute on login success */
    public ConcurrentHashMap<Object, Object> loginSuccessBlocks = new ConcurrentHashMap<>();
    /** Failure block for login failure */
    public ConcurrentHashMap<Object, Object> loginFailureBlocks = new ConcurrentHashMap<>();
    /** Account logins that we are tracking */
    public List<CCAccountLogin> logins = Collections.synchronizedList(new ArrayList<>());
    /** Sessions waiting to close their underlying IMAP sockets */
    public Set<CCIMAPSession> disconnectingIMAP = ConcurrentHashMap.newKeySet();
    /**
     * Same role as disconnectingIMAP, for SMTP sessions being closed by disconnectSMTP.
     */
    public Set<CCSMTPSession> disconnectingSMTP = ConcurrentHashMap.newKeySet();

    /** Serial queue for validation and connection-lost handling */
    public SerialExecutor queue = new SerialExecutor("canary.connectivity");
    /** Callback block to execute if a network connection test succeeds */
    public ReachableBlock reachableBlock;
    /** Callback block to execute if a network connection test fails */
    public UnReachableBlock unReachableBlock;
    public Timer connectivityTimer;

    /**
     * Registering here means the instance gets account events and update ticks from the moment it
     * is built.
     */
    protected CCConnectivityManagerImplementation() {
        CanaryCoreAccountsManager.kAccounts().registerAccountListener(this);
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this);
        this.connectivityTimer = new Timer();
    }

    // MARK: *********** Private class methods ***********
    private static synchronized ExecutorService cachedExecutor() {
        // The method is static synchronized, so two threads cannot each create a pool. The first
        // caller creates it and later callers get the same one.
        if (mCachedExecutor == null) {
            mCachedExecutor = Executors.newCachedThreadPool();
        }
        return mCachedExecutor;
    }

    private void connectSessionInBackground(CCSession session) {
        // OAuth is restored before any check, so the IMAP check below runs with the session's
        // stored credentials.
        session.oauth.restoreOAuth();

        // Exchange sessions are marked connected at once, with no IMAP check, and folder sync is
        // started.
        if (session.useExchange) {
            session.setConnectivity(2);
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            CCFolderSynchronizationManager.kSync().attemptToSynchronize();
            return;
        }

        try {
            // The outcome is only known in this callback: no error means connected (2) and a sync
            // attempt starts; any error puts the session back to offline (0) so a later validate
            // can try again.
            session.imap().check(error -> {
                if (error == null) {
                    CCLog.i(TAG, session.username() + " Connected in background");
                    session.setConnectivity(2);
                    CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                    CCFolderSynchronizationManager.kSync().attemptToSynchronize();
                } else {
                    CCLog.i(TAG, session.username() + " Background connect failed, staying offline: " + error);
                    session.setConnectivity(0);
                    CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                }
            });
        } catch (Exception e) {
            // If the check cannot even be started, the session goes back to offline instead of
            // staying in connecting.
            CCLog.e(TAG, session.username() + " Background connect could not be started", e);
            session.setConnectivity(0);
        }
    }

    /**
     * Acts only on sessions in the connecting state (1) with a known positive time of the last
     * change.
     */
    private void resetStalledConnectIfNeeded(CCSession session) {
        if (session == null || session.connectivity() != 1) {
            return;
        }

        double connectingSince = session.connectivityChangedAt();
        if (connectingSince <= 0) {
            return;
        }

        // Example: if connecting began at 1000 and the system time is now 1095, the gap is 95,
        // which is at least 90, so the session is reset to offline. At 1080 the gap is 80 and
        // nothing changes.
        if (CCTime.kSystemTime() - connectingSince < kConnectStallSeconds) {
            return;
        }

        CCLog.w(TAG, session.username() + " Connect attempt stalled for "
                + (int) (CCTime.kSystemTime() - connectingSince) + "s, resetting to offline so it can be retried");
        session.setConnectivity(0);
    }

    // MARK: *********** CCAccountsListener ***********

    @Override
    public void accountWasDisabled(CCSession session) {
        // Each account event adds 11 to accumDt, which is over the threshold of 10, so the next
        // update tick queues validate whatever dt it brings.
        this.accumDt += kValidationDuration + 1;
    }

    @Override
    public void accountWasEnabled(CCSession session) {
        this.accumDt += kValidationDuration + 1;
    }

    @Override
    public void accountWasRegistered(CCSession session) {
        this.accumDt += kValidationDuration + 1;
    }

    // MARK: *********** CCConnectivitySession ***********

    /** Kick off the connect process for an account
     @param session: Account session
     */
    public void connectSession(CCSession session) {

        // Only sessions that are offline (connectivity 0) go further. Connecting or connected
        // sessions are left alone, so repeated calls from validate do not start a second login.
        if (session == null || session.username() == null) {
            return;
        }
        // Validate status
        if (session.connectivity() > 0) {
            return;
        }

        // A recently disconnected session can only try again after five minutes
        if (session.lastReconnect != null) {

            // Throttle: when lastReconnect is set, for example by reauthenticateSession, a new
            // attempt is refused until at least 300 seconds have passed, as measured by
            // TimeConverter.
            long now = TimeConverter.getInstance().getTimeDifferenceInSeconds();
            long previous = TimeConverter.getInstance().dateToSeconds(session.lastReconnect);
            if (now - previous < 60 * 5) {
                return;
            }
        }

        CCLog.i(TAG, session.username() + " Connecting");
        // Clearing lastReconnect means that if this attempt is cancelled, the next validate may
        // retry without waiting.
        session.lastReconnect = null;
        // Marking the session as connecting before any async work makes later calls return early
        // at the connectivity check above.
        session.setConnectivity(1);
        // Reset the state of the session
        session.resetUnderlyingSessions();

        // For background check
        if (CanaryCoreUtilitiesManager.kUtils().isBackground()) {
            // In the background, a single IMAP check replaces the full login flow.
            connectSessionInBackground(session);
            return;
        }
        // Create a login process to validate credentials accept or deny callbacks, and treat complete
        CCAccountLogin login = new CCAccountLogin(session, () -> {
            sessionDidConnect(session);
        }, (e) -> {
            sessionDidFailToConnect(session, e);
        }, (e) -> {
            sessionDidCancelConnect(session, e);
        });
        // The login is kept in logins until loginDidFinish removes it.
        this.logins.add(login);
        login.validate();

    }

    public CCSession createSessionUsingAuth(CCAuthState authState, String username, boolean useInteractive, String password) {
        CCSession session = new CCSession(username, password);
        session.oauth.updateUsingAuth(authState, username, useInteractive);
        return session;
    }

    /** Disconnect a connected account and stop its folder syncs
     @param session  :Account session
     @param useRepairPhaseOne: when true, the IMAP and SMTP sockets are left open
     */
    public void disconnectSession(CCSession session, boolean useRepairPhaseOne) {
        // Only connected sessions (2) are torn down. A session still connecting (1) is only logged
        // and left as it is.
        if (session.connectivity() != 2) {
            if (session.connectivity() == 1) {
                CCLog.d(TAG, "disconnectSession: Disconnecting while session is connecting");
            }
            return;
        }

        CCLog.i(TAG, session.username() + " Disconnecting");

        // The state goes to offline first, before the sync purges and socket closes below.
        session.setConnectivity(0);

        CCLog.i(TAG, session.username() + " Disconnected");

        // Flush out all relevant sync operations
        CCFolderSynchronizationManager.kSync().purgeOperationsForSession(session, false);
        // Pending recorded operations are purged. session.isEnabled() is passed as the second
        // argument.
        CCFolderOperationsRecorder.kOpRecorder().purgeOperationsForSession(session, session.isEnabled());

        session.imapQueue.executeAsync(() -> {});

        session.smtpQueue.executeAsync(() -> {});

        // Each folder's sync registrations are cleared, its index is cancelled, its idle is
        // stopped and its queued downloads are removed, so no folder work keeps running for an
        // offline session.
        for (CCFolder folder : session.folders()) {
            folder.isRegisteredForLocalSync = false;
            folder.isRegisteredForServerSync = false;
            folder.isRegisteredForStatusSync.set(false);
            folder.isRunningStatusSync.set(false);
            folder.isRegisteredForIdleSync = false;
            folder.index.cancel();

            if (folder.idle != null) {
                folder.idle.stop();
            }

            folder.removeQueuedDownloads();
        }

        // Sockets are closed only for non-Exchange sessions and only when not in repair phase one.
        // In repair phase one they are left open.
        if (!session.useExchange && !useRepairPhaseOne) {
            this.disconnectIMAP(session.imap(), session.imapQueue, false);
            this.disconnectIMAP(session.downloadImap(), session.imapDownloadQueue(), false);
            this.disconnectSMTP(session.smtp(), session.smtpQueue, false);
        }

        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
    }

    /**
     * Returns null when no flow is set. Otherwise it returns the flow's implementation.
     */
    public CCOAuthFlowImplementation getAuthFlow() {
        CCOAuthFlow currentFlow = this.authFlow;
        if (currentFlow == null) {
            return null;
        }
        return currentFlow.getAuthFlow();
    }

    public void migrateSessionWithoutSignIn(CCSession session, Consumer<Boolean> completion) {
        // Always reports false through the completion, on the calling thread.
        completion.accept(false);
    }

    // MARK: *********** Update methods ***********

    public void onBackground() { throw new RuntimeException("Stub!!"); }

    public void onForeground() { throw new RuntimeException("Stub!!"); }

    // MARK: *********** Single call ***********

    public void loginDidFinish(CCAccountLogin login) {
        // Ends the tracking that started in connectSession.
        logins.remove(login);
    }

    public synchronized void reCheckVPNStatus() {
        this.shouldShowVPNDialog = true;
    }

    /**
     * Flags the credentials as invalid and stamps lastReconnect, so connectSession refuses new
     * attempts for five minutes unless validate's needsReconnect path clears the stamp first.
     */
    public void reauthenticateSession(CCSession session) {
        session.hasInvalidCredentials = true;
        session.lastReconnect = new Date();
        CCLog.i(TAG, "Disconnected session " + session.username() + " reauthenticateSession");
        session.setConnectivity(0);
        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
    }

    public void sessionConnectionLost(CCSession session) {

        // Ignored for null, nameless or disabled sessions.
        if (session == null || session.username() == null || !session.isEnabled()) {
            return;
        }

        this.queue.executeAsync(() -> {
            // The check runs on the serial queue, so it sees the state after any validate already
            // queued. Only a session that is still connected is marked lost.
            if (session.connectivity() != 2) {
                return;
            }

            CCLog.i(TAG, session.username() + " Connection lost, marking offline so queued work can replay");
            session.setConnectivity(0);
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            // Adds 10, which is exactly the threshold, so validate is queued on the next tick that
            // adds any positive dt.
            this.accumDt += kValidationDuration;
        });
    }

    public void sessionDidCancelConnect(CCSession session, Exception e) {
        // Cancelling returns to offline without setting lastReconnect, so a retry is not
        // throttled.
        session.resetUnderlyingSessions();
        session.setConnectivity(0);
        if (e != null) {
            CCLog.e(TAG,"Cancelled with an Error " + e.getMessage() + " sessionDidCancelConnect with username " + session.username());
        }
        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
    }

    public void sessionDidConnect(CCSession session) {
        // Order: state and credential flags are set first, then local, server and folder syncs,
        // then the session is saved, then outstanding mail is sent and notifications are
        // subscribed.
        session.resetUnderlyingSessions();
        session.setConnectivity(2);
        session.hasInvalidCredentials = false;

        session.synchronizeLocal();
        session.synchronizeServer();
        session.synchronizeAllFolders();
        CCFolderSynchronizationManager.kSync().attemptToSynchronize();

        // Save state
        session.persist();

        CanaryCoreSendingManager.kSender().tryToSendOutstandingMessages();
        CCNotificationsManager.kNotifier().subscribeAccount(session);

        CCLog.d(TAG, "Connected using - sessionDidConnect: true" + " with username "+ session.username());

        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
    }

    public void sessionDidFailToConnect(CCSession session, Exception e) {
        session.resetUnderlyingSessions();
        CCLog.i(TAG,"Failed and Re-authenticating with an Error " + e + " sessionDidFailToConnect with username "+ session.username());
        // A failed login is handled as bad credentials, which starts the five-minute throttle.
        reauthenticateSession(session);
    }

    public synchronized void setAuthFlow(CCOAuthFlow CCOAuthFlow) {
        if (this.authFlow != null) {
            // Any pending resume task of the old flow is cancelled with interruption allowed
            // before the new flow replaces it.
            if (this.authFlow.getAuthFlow().getResumeTask() != null) {
                this.authFlow.getAuthFlow().getResumeTask().cancel(true);
            }
            this.authFlow = null;
        }
        this.authFlow = CCOAuthFlow;
    }

    public void disconnectIMAP(CCIMAPSession session, SerialExecutor queue, boolean useRepairPhaseOne) {
        // A session already in disconnectingIMAP is skipped, so overlapping calls queue only one
        // disconnect.
        if (session == null || disconnectingIMAP.contains(session)) {
            return;
        }
        if (queue == null) {
            return;
        }

        disconnectingIMAP.add(session);
        // The start time is captured here so the callback can log how long the disconnect took.
        long systemTime = (long) CCTime.kSystemTime();
        queue.executeAsync(() -> {
            session.disconnect(e -> {
                CCLog.d(TAG,"["+session.userName()+"][IMAP]Disconnecting Took : " + ((long) CCTime.kSystemTime()-systemTime));
                if (e != null) {
                    e.printStackTrace();
                } else {
                    if (useRepairPhaseOne) {
                        CCLog.i(TAG, "[" + session.userName() + "][IMAP]Cleaning up old sockets");
                    } else {
                        CCLog.i(TAG,"["+session.userName()+"][IMAP]Disconnected socket");
                    }
                }
                // The session is removed on success and on error alike, so a later disconnect of
                // the same session is not blocked.
                disconnectingIMAP.remove(session);
            });
        });
    }

    public void disconnectSMTP(CCSMTPSession session, SerialExecutor queue, boolean useRepairPhaseOne) {
        // Null session, a disconnect already in progress, or no queue all return before anything
        // is queued.
        if (session == null || disconnectingSMTP.contains(session) || queue == null) {
            CCLog.d(TAG, "Null Value Passed in disconnectSMTP");
            return;
        }

        disconnectingSMTP.add(session);
        queue.executeAsync(() -> {
            session.disconnect(e -> {
                if (e != null) {
                    e.printStackTrace();
                } else {
                    if (useRepairPhaseOne) {

                        CCLog.i(TAG, "[" + session.getProperty(CCProperties.kSmtpPropertyUser) + "][IMAP] Cleaning up old sockets");
                    } else {
                        CCLog.i(TAG, "[" + session.getProperty(CCProperties.kSmtpPropertyUser) + "][IMAP] Disconnected socket");
                    }
                }
                // As for IMAP, removal happens whatever the outcome, so a later close is possible.
                disconnectingSMTP.remove(session);
            });
        });
    }

    // ****************************************************
    // Show alert for vpn connectivity & disconnectivity
    // ****************************************************

    public boolean isVPNConnected() { throw new RuntimeException("Stub!!"); }

    /**
     * Show VPN error dialog for VPN connectivity change
     */
    public synchronized void showVPNErrorDialogIfNeeded() { throw new RuntimeException("Stub!!"); }

    @Override
    public void update(double dt) {
        // dt is added up until it passes kValidationDuration. The reset to 0 then drops any extra,
        // rather than carrying it over.
        this.accumDt += dt;
        if (this.accumDt > kValidationDuration) {
            this.accumDt = 0;
            // validate runs on the serial queue, never on the thread that calls update.
            this.queue.executeAsync(this::validate);
        }
    }

    public void validate() {
        // Iterates over a collection obtained from CCNullSafety.modifiableList, not over
        // allAccounts directly.
        Collection<CCSession> accounts = CCNullSafety.modifiableList(CanaryCoreAccountsManager.kAccounts().allAccounts);

        for (CCSession session : accounts)
        {
            // Stalled connects are reset first, so the checks below can reconnect them in this
            // same pass.
            resetStalledConnectIfNeeded(session);
            if (session.needsReconnect) {
                CCLog.i(TAG, session.username() + " Reconnect Needed");
                session.needsReconnect = false;
                session.hasInvalidCredentials = false;
                // lastReconnect is cleared so the connectSession below is not throttled.
                session.lastReconnect = null;
                CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                // Repair phase one leaves sockets open. If the session was only connecting,
                // disconnectSession does nothing and connectSession returns early.
                this.disconnectSession(session, true);

                this.connectSession(session);
            }
            // Exactly one branch applies. For example, with the network up, a session that is
            // offline and enabled is connected. With the network down, any online session is
            // disconnected. Otherwise a disabled online session is disconnected.
            if (this.isConnected && !session.isOnline() && session.isEnabled()) {
                CCLog.i(TAG, session.username() + " Connect Needed");
                this.connectSession(session);
            } else if (!this.isConnected && session.isOnline()) {
                CCLog.i(TAG, session.username() + " Disconnect-1 Needed");
                this.disconnectSession(session, false);
            } else if (!session.isEnabled() && session.isOnline()) {
                CCLog.i(TAG, session.username() + " Disconnect-2 Needed");
                this.disconnectSession(session, false);
            }

        }
    }

    // MARK: *********** Validation ***********

    public String validateDisplayName(String displayName) {
        // Checks run in this order: missing, then name already used, then blank. Returns null when
        // the name is valid.
        if(displayName == null || displayName.isEmpty()) {
            return CCLocalizationManager.STR(LocalStrings.Missing_account_name);
        }

        Collection<CCSession> sessions = CanaryCoreAccountsManager.kAccounts().enabledAccounts();

        for(CCSession account : sessions) {
            // Uniqueness is checked case-insensitively and only against enabled accounts, so a
            // disabled account's name can be reused.
            if(account.displayName.toLowerCase().equals(displayName.toLowerCase())) {
                return CCLocalizationManager.STR(LocalStrings.Account_name_should_be_unique);
            }
        }

        // A whitespace-only name such as "  " passes the first check, and is rejected here unless
        // an enabled account already has the same name.
        if(displayName.trim().isEmpty()) {
            return CCLocalizationManager.STR(LocalStrings.Account_name_should_not_be_empty);
        }

        return null;
    }

    public String validateId(String id) {
        // Null, empty or whitespace-only ids give the error message. Any other id returns null.
        if(id == null || id.trim().isEmpty()) {
            return CCLocalizationManager.STR(LocalStrings.Please_enter_a_valid_username);
        }
        return null;
    }

    public void initiateMSALForKeychainItemName(String keychainItemName, String accountId, boolean useInteractive, MSALSuccessBlock successBlock, MSALFailureBlock failureBlock, Object context) { throw new RuntimeException("Stub!!"); }

    public void initiateOAuth2ForKeychainItemName(String username, boolean useInteractive, MSALSuccessBlock successBlock, MSALFailureBlock failureBlock, String context) { throw new RuntimeException("Stub!!"); }

    public boolean isConnected() { throw new RuntimeException("Stub!!"); }

}
