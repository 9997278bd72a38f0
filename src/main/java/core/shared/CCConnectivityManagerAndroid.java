/*
 * Tracks whether the device has a usable network and runs the sign-in flows that create mail
 * sessions. The default-network callback and a timer poll both call handleConnectivityChange,
 * which re-reads the state and dispatches to internetConnected or internetDisconnected. Those
 * methods resume or pause sending, sync and other managers, and do the heavier reconnect or pause
 * work only on an actual state change. onBackground and onForeground run on the inherited queue,
 * so the background flag and timestamp change in call order. The MSAL and AppAuth flows build
 * sessions and report them through success or failure blocks, and may migrate an existing session
 * onto the new Graph one.
 */
package core.shared;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;

import async.Executor;
import async.ParallelExecutor;

import classes.CCFolderIdle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreOnboardingManager;
import managers.CanaryCoreSendingManager;
import managers.CanaryCoreUtilitiesManager;
import managers.login.blocks.MSALFailureBlock;
import managers.login.blocks.MSALSuccessBlock;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.views.CanaryCoreViewManager;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import objects.CCGraphEvents;
import objects.CCGraphMigration;
import objects.CCLoginObject;
import objects.CCNullSafety;
import objects.CCOAuthFlow;
import objects.CCOAuthProvider;
import objects.CCSession;

import shared.CCAuthState;
import shared.CCConnectivity;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCOAuthentication;
import shared.CCPurchaseManager;
import shared.CCTime;
import shared.impls.CCConnectivityManagerImplementation;
import shared.impls.CCOAuthenticationImplementation;

public class CCConnectivityManagerAndroid extends CCConnectivityManagerImplementation {

    /**
     * Threshold for onForeground: an absence shorter than this keeps existing connections, and an
     * absence this long or longer disconnects every enabled session that is not expired.
     */
    private static final double kShortBackgroundSeconds = 30.0;

    /**
     * Time recorded by onBackground. Zero means no time was recorded, and onForeground then treats
     * the absence as infinitely long.
     */
    private double backgroundedAt = 0;

    /**
     * Filled lazily: activeNetworkInfo reassigns it on every call, and registerNetworkCallback
     * sets it only when it is still null.
     */
    public ConnectivityManager connectivityManager;
    /**
     * Last capabilities snapshot taken by handleConnectivityChange. The poll compares the live
     * capabilities against it, and isVPNConnected reads it, so it may lag the network by up to one
     * poll period.
     */
    public NetworkCapabilities netWorkCapabilities;
    public NetworkInfo networkInfo;
    
    /**
     * The first handleConnectivityChange runs before anything else touches connectivityManager.
     * This works because its isConnected call fetches the manager through activeNetworkInfo.
     */
    public CCConnectivityManagerAndroid()
    {
        this.authFlow = null;
        this.handleConnectivityChange();

        registerNetworkCallback();

        // Backup poll, starting 100 ms after construction and repeating every 2000 ms on the
        // timer's thread. It calls handleConnectivityChange only when the live capabilities differ
        // from the cached ones. Example: the network drops, so the live value is null while the
        // cache is not, and the first branch fires. On a switch from Wi-Fi to cellular the
        // capabilities are unequal, and the second branch fires. The two conditions cannot both
        // hold on one tick.
        this.connectivityTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities == null && netWorkCapabilities != null)
                {
                    handleConnectivityChange();
                }

                if (networkCapabilities != null && !networkCapabilities.equals(netWorkCapabilities))
                {
                    handleConnectivityChange();
                }
            }
        }, 100, 2000);
    }

    /**
     * Tells every session's OAuth authentication that connectivity is back, clearing its backoff.
     * Called only on an actual offline->online transition.
     */
    private void refreshBackedOffTokens() {
        // Sessions, their oauth holder and its authentication may each be null and are skipped.
        // Only authentications that exist are told that connectivity is restored.
        for (CCSession session: CCNullSafety.modifiableList(CanaryCoreAccountsManager.kAccounts().allAccounts)) {
            if (session != null && session.oauth != null) {
                CCOAuthenticationImplementation auth = session.oauth.getAuthentication();
                if (auth != null) {
                    auth.connectivityRestored();
                }
            }
        }
    }

    private void registerNetworkCallback() {
        try {
            if (this.connectivityManager == null)
            {
                this.connectivityManager = (ConnectivityManager) CanaryCoreContextManager.kApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            // Both callbacks simply re-read the network state through handleConnectivityChange
            // rather than trusting which event fired. A lost default network that is immediately
            // replaced therefore still ends in the correct connected state.
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    CCLog.i(TAG, "Default network available");
                    handleConnectivityChange();
                }

                @Override
                public void onLost(Network network) {
                    CCLog.i(TAG, "Default network lost");
                    handleConnectivityChange();
                }
            };

            // Registered for the default network only, so callbacks follow whichever network the
            // system currently routes traffic through.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            // If registration fails, connectivity is still tracked by the periodic poll loop.
            CCLog.e(TAG, "Could not register network callback, relying on polling", e);
        }
    }

    /**
     * Fetches the system service again on every call and overwrites the field, then returns the
     * active network's info. The returned value is null when there is no active network.
     */
    public NetworkInfo activeNetworkInfo() {
        this.connectivityManager = (ConnectivityManager) CanaryCoreContextManager.kApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public void appWillEnterForeground() {
        // The same bump is applied on connect and disconnect. It pushes accumDt more than
        // kValidationDuration further, so the accumulated time passes that duration.
        accumDt += kValidationDuration+1;
    }

    /**
     * Builds an Exchange-backed session whose email address and username are both the MSAL
     * account's username, pointed at the hosted EWS endpoint. Precondition: the new session's
     * oauth authentication must be a CCOAuthenticationAndroid, because the cast below throws
     * otherwise. The token data itself is copied in by updateUsingMSAL under the given keychain
     * item.
     */
    public CCSession createSessionUsingMSAL(IAuthenticationResult result, String keychainItem, boolean ignoreCertificate) {
        CCSession session = new CCSession();

        String username = result.getAccount().getUsername();

        session.useExchange = true;
        session.exchangeEmailAddress = username;
        session.exchangeUsername = username;
        session.exchangeServiceEndpoint = "https://outlook.office365.com/EWS/Exchange.asmx";

        CCOAuthenticationAndroid auth = (CCOAuthenticationAndroid)session.oauth.getAuthentication();
        auth.updateUsingMSAL(result,keychainItem,ignoreCertificate);

        return session;
    }


    public void didAuthenticateSession(CCSession session) {
        this.sessionDidConnect(session);
    }

    public void failedToAuthenticateSession(CCSession session) {
        // The session's connectivity is set to 0 before the folder selection view is refreshed, so
        // the refresh shows the session as disconnected.
        CCLog.i("Disconnected session" + session.username(), "failedToAuthenticateSession");
        session.setConnectivity(0);

        CanaryCoreViewManager.kViews().refreshFolderSelectionView();
    }

    public void handleConnectivityChange()
    {
        // isConnected runs first because it refreshes connectivityManager, which the next line
        // dereferences.
        boolean isConnected = this.isConnected();

        this.netWorkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

        if (isConnected)
        {
            this.internetConnected();
        }
        else
        {
            this.internetDisconnected();
        }
    }

    @Override
    public void initiateMSALForKeychainItemName(final String keychainItem, final String username, boolean ignoreCertificate, final MSALSuccessBlock successBlock, final MSALFailureBlock failureBlock, final Object mainActivity) {
        // Provider type 5 is the Graph sign-in. It selects the Graph MSAL config, and its outcomes
        // are reported to CCGraphEvents in each callback below.
        final int type = CCSession.providerForKeychainItemName(keychainItem);

        final String[] scopes = CCOAuthenticationAndroid.msalScopes(type);

        int microsoftConfigResId = R.raw.msal_config;
        if (type == 5) {
            // Graph sign-ins use their own MSAL configuration.
            microsoftConfigResId = R.raw.graph_config;
        }

        // With no browser installed, MSAL is never started: the alert is shown and the failure
        // block is called synchronously.
        if (CanaryCoreContextManager.kContext().getBrowsers().size() == 0) {
            Exception exception = new Exception("No browser found");
            CanaryCorePanesManager.kPanes().showBrowserErrorAlert();
            failureBlock.call(exception);
        } else {
            // The manager is held weakly across the asynchronous MSAL callbacks. The login object
            // is captured now, so all later migration and reconnect bookkeeping refers to the
            // login that started this flow.
            final WeakReference<CCConnectivityManagerAndroid> thisReference = new WeakReference<>(this);
            final CCLoginObject login = CanaryCoreOnboardingManager.kOnboard().loginObject;
            // Step one: create the MSAL application asynchronously from the chosen raw config. The
            // token request is sent only inside onCreated, and a creation failure goes to the
            // outer onError below.
            PublicClientApplication.create(((Activity)mainActivity).getApplicationContext(),microsoftConfigResId,new IPublicClientApplication.ApplicationCreatedListener() {
                @Override
                public void onCreated(IPublicClientApplication application) {
                    // Prompt.LOGIN makes the user enter credentials even if MSAL already has a
                    // cached account. The username is passed as a hint, and the common authority
                    // accepts any tenant.
                    application.acquireToken(new AcquireTokenParameters.Builder().withScopes(Arrays.asList(scopes)).withPrompt(Prompt.LOGIN).withLoginHint(username).startAuthorizationFromActivity((Activity)mainActivity).fromAuthority("https://login.microsoftonline.com/common").withCallback(new AuthenticationCallback() {
                        @Override
                        public void onCancel() {
                            CCLog.d("[Office365]", "initiateMSALForKeychainItemName" + keychainItem + " was Cancelled");
                            if (type == 5) {
                                CCGraphEvents.signInFailed("cancelled");
                            }
                            // The user dismissed the flow: end any Graph reconnect for this login.
                            CCGraphMigration.reconnectEnded(CCGraphMigration.reconnectAccount(login));
                            failureBlock.call(new Exception("initiateMSALForKeychainItemName" + keychainItem + " was Cancelled"));
                        }
                        @Override
                        public void onError(MsalException exception) {
                            CCLog.d("[Office365]", exception.getMessage());
                            if (type == 5) {
                                CCGraphEvents.signInFailed(exception.getErrorCode());
                            }
                            // A cancel by the SDK ends the reconnect like a user cancel; any other
                            // error is recorded as a failed reconnect.
                            if ("auth_cancelled_by_sdk".equals(exception.getErrorCode())) {
                                CCGraphMigration.reconnectEnded(CCGraphMigration.reconnectAccount(login));
                            } else {
                                CCGraphMigration.reconnectFailed(login, keychainItem);
                            }
                            failureBlock.call(exception);
                        }
                        @Override
                        public void onSuccess(IAuthenticationResult result) {
                            CCSession session = thisReference.get().createSessionUsingMSAL(result,keychainItem,ignoreCertificate);
                            // If this login has an existing session to migrate, the new session
                            // replaces it instead of being reported as a fresh login.
                            CCSession sourceForMigration = CCGraphMigration.sessionToMigrate(login, keychainItem);
                            if (type == 5) {
                                String tag = "new";
                                if (sourceForMigration != null) {
                                    tag = "migration";
                                } else if (login != null && login.isBasedOnSession) {
                                    tag = "reconnect";
                                }
                                CCGraphEvents.signInSucceeded(tag);
                            }
                            if (sourceForMigration == null) {
                                successBlock.call(session);
                            } else {
                                // The success or failure block waits until migration finishes. Its
                                // call is posted to the main thread because the migration callback
                                // may arrive on another thread.
                                CCGraphMigration.migrate(sourceForMigration, session, migrationError -> {
                                    Executor.executeOnMainThread(() -> {
                                        if (migrationError != null) {
                                            // Report the migration failure instead of success.
                                            failureBlock.call(migrationError);
                                            return;
                                        }
                                        successBlock.call(session);
                                    });
                                });
                            }
                        }
                    }).build());
                }
                // Failure to create the MSAL application goes straight to the failure block,
                // without Graph events or reconnect bookkeeping.
                @Override
                public void onError(MsalException exception) {
                    CCLog.d("[Office365]", exception.getMessage());
                    failureBlock.call(exception);
                }
            });
        }
    }

    @Override
    public void initiateOAuth2ForKeychainItemName(final String keychainItem,boolean ignoreCertificate, final MSALSuccessBlock successBlock, final MSALFailureBlock failureBlock, final String loginHint) {
        int type = CCSession.providerForKeychainItemName(keychainItem);

        CCAuthState authState = CCOAuthenticationAndroid.authForKeychainItemName(keychainItem);

        // A keychain item that already holds a refresh token is refused before any UI is shown, so
        // an existing login is not overwritten.
        if (authState != null && authState.getRefreshToken() != null)
        {
            failureBlock.call(new Exception("This keyChain item is already in use"));
            return;
        }

        if (CanaryCoreContextManager.kContext().getBrowsers().size() == 0) {
            Exception exception = new Exception("No browser found");
            CanaryCorePanesManager.kPanes().showBrowserErrorAlert();
            failureBlock.call(exception);
        } else {

            CCOAuthProvider provider = CCOAuthentication.providerForType(type);
            AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(Uri.parse(provider.authURL), Uri.parse(provider.tokenURL));

            // Authorization-code request built with AppAuth. The prompt is forced to "login", and
            // an empty or null hint is sent as no hint at all.
            AuthorizationRequest request = new AuthorizationRequest.Builder(
                    serviceConfiguration,
                    provider.clientID,
                    "code",
                    Uri.parse(provider.redirectURL)
            ).setPrompt("login").setScope(provider.clientScope).setLoginHint(CCNullSafety.nullOrEmpty(loginHint) ? null : loginHint).build();

            AuthorizationService authorizationService = new AuthorizationService(CanaryCoreContextManager.kApplicationContext());

            // The completion clears authFlow only when it still refers to this flow, so a flow
            // that finishes late cannot clear a newer one. Inside the lambda, this is the manager,
            // so the lock is the same monitor as the manager's synchronized methods.
            CCOAuthFlow oauthFlow = new CCOAuthFlow(session -> {
                // When an oauth flow operation ends, clear authFlow only if it was this one
                if (session != null) {
                    CCLog.d("Authentication operation ended", "for session with name : " + session.getEmail());
                    synchronized (this) {
                        if (authFlow != null && session.equals(authFlow.getAuthFlow())) {
                            authFlow = null;
                        }
                    }
                }
            });

            // Every field the redirect handler needs is set on the platform flow object before
            // setAuthFlow publishes it.
            CCOAuthFlowAndroid oauthFlowAndroid = (CCOAuthFlowAndroid) oauthFlow.getAuthFlow();
            oauthFlowAndroid.setRequest(request);
            oauthFlowAndroid.setEmail(loginHint);
            oauthFlowAndroid.setAuthIntent(authorizationService.getAuthorizationRequestIntent(request));
            oauthFlowAndroid.setType(type);
            oauthFlowAndroid.setAuthService(authorizationService);
            oauthFlowAndroid.setSecret(provider.clientSecret);
            oauthFlowAndroid.setIgnoreCert(ignoreCertificate);
            oauthFlowAndroid.setSuccessBlock(successBlock);
            oauthFlowAndroid.setFailureBlock(failureBlock);

            setAuthFlow(oauthFlow);

            // Provider types 2 and 3 load the request URI in the embedded web view. Every other
            // type launches the AppAuth intent from the current activity, and its result returns
            // to that activity's onActivityResult under request code 1002.
            if (type == 2 || type == 3)
                CanaryCorePanesManager.kPanes().showEmbeddedWebView(request.toUri().toString());
            else
                CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> activity.startActivityForResult(oauthFlowAndroid.getAuthIntent(), 1002));

        }
    }

    public void internetConnected() {
        // Captured before the flag is overwritten. It is what separates a real offline-to-online
        // transition from the repeated calls made by the poll and the callbacks.
        boolean wasAlreadyConnected = isConnected;

        if (this.isConnected == false) {
            CCLog.i("CanaryCoreConnectivityManager", "internetConnected: Network (Connected)");
        }

        this.isConnected = true;

        NetworkCapabilities networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

        // The is3G flag is set when the active network reports a cellular transport or lacks the
        // not-metered capability. For example, a metered Wi-Fi hotspot counts as cellular here.
        boolean usingCellular = (networkCapabilities != null) && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)));

        CanaryCoreUtilitiesManager.kUtils().is3G = usingCellular;

        CCFolderSynchronizationManager.kSync().attemptToSynchronize();
        CanaryCoreSendingManager.kSender().resume();

        this.accumDt += kValidationDuration+1;

        // Only do the reconnect work on an actual offline->online transition. internetConnected()
        // is also re-fired by the periodic poll and repeated network callbacks while the network
        // stays up; sync/send above are harmless to repeat, the reconnect work below is not.
        if (!wasAlreadyConnected) {
            // Token backoff is cleared before onForeground re-validates sessions, so reconnect
            // attempts are not held back by backoff left over from the offline period.
            // onForeground itself does nothing unless the background flag is set.
            this.refreshBackedOffTokens();
            this.onForeground();
            CCFolderIdle.validateIdle();
            CanaryCoreEnterpriseManager.kEnterprise().resume();
            CanaryCoreLinkManager.kLinks().resume();
        }

        // Runs on every call, including repeats while the network stays up.
        CCPurchaseManager.kPurchase().internetConnected();
    }

    public void internetDisconnected() {
        if (this.isConnected == true) {
            CCLog.i("CanaryCoreConnectivityManager", "internetConnected: Network (Disconnected)");
        }

        // Computed before the flag is cleared, in the same way as wasAlreadyConnected in
        // internetConnected.
        boolean wasAlreadyDisconnected = (this.isConnected == false);

        this.isConnected = false;

        // is3G is cleared unconditionally, and sending and purchases are paused on every call.
        // Repeating these is harmless.
        CanaryCoreUtilitiesManager.kUtils().is3G = false;

        CanaryCoreSendingManager.kSender().pause();
        CCPurchaseManager.kPurchase().internetDisconnected();

        this.accumDt += (kValidationDuration+1);

        // Same idempotency rule as internetConnected(): only pause/disconnect work on an actual
        // online->offline transition.
        if (!wasAlreadyDisconnected) {
            CCFolderIdle.validateIdle();
            CanaryCoreEnterpriseManager.kEnterprise().pause();
            CanaryCoreLinkManager.kLinks().pause();
        }
    }

    /**
     * Checks whether the active network is connected
     * @return boolean
     */
    @Override
    public boolean isConnected() {
        // Relies on the legacy NetworkInfo check. A missing active network counts as disconnected.
        NetworkInfo activeNetwork = activeNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public boolean isVPNConnected() {
        // Uses the cached snapshot when one exists and fetches it only when it is null. A VPN that
        // comes up between polls may therefore not be seen until handleConnectivityChange
        // refreshes the cache.
        if (this.netWorkCapabilities == null) {
            this.netWorkCapabilities = this.connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        }

        if (this.netWorkCapabilities == null) {
            return false;
        }

        return this.netWorkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ;
    }


    /**
     * Tries to move a session to Microsoft Graph without showing a sign-in popup. If MSAL
     * already holds a Graph account for the session's keychain item and can acquire its token
     * silently, a new Graph session is created under a fresh keychain item and the session is
     * migrated to it. Calls {@code completion} with true if it moved the account, false if the
     * caller should fall back to the standard sign-in popup.
     */
    @Override
    public void migrateSessionWithoutSignIn(CCSession session, Consumer<Boolean> completion) {
        // The whole attempt runs off the calling thread because both the account lookup and
        // acquireTokenSilent block. The completion may therefore be called on a background thread.
        ParallelExecutor.kAsync().executeAsync(() -> {
            String email = session.username();
            IAuthenticationResult tokenResult;
            try {
                IMultipleAccountPublicClientApplication mgr =
                        CCOAuthenticationAndroid.graphAccountApp();
                // The keychain item stores the MSAL account id. Without the Graph app or that id,
                // there is no account to look up.
                String accountId = CCOAuthentication.FXKeychain.getString(session.keychainItem);
                IAccount account;
                if (mgr != null && accountId != null) {
                    account = mgr.getAccount(accountId);
                } else {
                    account = null;
                }

                if (account == null) {
                    // No Graph account to reuse: the sign-in popup has to ask.
                    CCLog.d("[Graph][Migration][" + email + "]", "No login to move without a sign-in, the popup asks");
                    completion.accept(false);
                    return;
                }

                String msalAuthority = mgr.getConfiguration().getDefaultAuthority().getAuthorityURL().toString();
                IAccount account1 = account;
                // The blocking silent call runs in its own future so it can be bounded. A checked
                // failure is wrapped in CompletionException, and future.get then reports it as an
                // ExecutionException whose cause is the original error.
                CompletableFuture<IAuthenticationResult> future = CompletableFuture.supplyAsync(() -> {
                    try {
                        return mgr.acquireTokenSilent(CCOAuthenticationAndroid.msalScopes(5), account1, msalAuthority);
                    } catch (Exception silentError) {
                        throw new CompletionException(silentError);
                    }
                });
                tokenResult = future.get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Silent acquisition failed or timed out after 60 seconds: fall back to the popup.
                Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                CCLog.d("[Graph][Migration][" + email + "]", "Graph not approved yet, the popup asks: " + cause);
                completion.accept(false);
                return;
            }

            if (tokenResult == null) {
                completion.accept(false);
                return;
            }

            // A fresh random keychain item keeps the destination session's tokens apart from the
            // source session's item.
            String keychainItem = "Graph_" + UUID.randomUUID();
            CCLog.d("[Graph][Migration][" + email + "]", "Graph already approved, moving without a sign-in: " + keychainItem);
            try {
                CCSession destination = this.createSessionUsingMSAL(tokenResult, keychainItem, session.ignoreCertificate());
                // True is reported only when migration finishes without an error. Any exception
                // while building the destination reports false, so the caller can fall back to the
                // sign-in popup.
                CCGraphMigration.migrate(session, destination, error -> completion.accept(error == null));
            } catch (Exception e) {
                CCLog.e("[Graph][Migration][" + email + "]", "Move without a sign-in failed, the popup asks: " + e);
                completion.accept(false);
            }
        });
    }

    @Override
    public void onBackground() {

        // The time is read on the calling thread before queuing, so a delay in the queue does not
        // shorten the measured absence.
        final double now = CCTime.kSystemTime();

        this.queue.executeAsync(() -> {
            this.isInBackground = true;
            this.backgroundedAt = now;
        });
    }

    @Override
    public void onForeground() {

        // The queue is shared with onBackground, so a background call always records its flag and
        // time before a later foreground call reads them.
        this.queue.executeAsync(() -> {

            // Checks and make sure we are in the background
            if (!isInBackground) {
                return;
            }
            isInBackground = false;

            // How long we were in the BG. An unknown background time tears connections down.
            final double awaySeconds = (this.backgroundedAt > 0)
                    ? (CCTime.kSystemTime() - this.backgroundedAt) : Double.MAX_VALUE;
            final boolean teardown = awaySeconds >= kShortBackgroundSeconds;

            if (!teardown) {
                // Backgrounded only briefly: keep the existing connections instead of
                // tearing them down and reconnecting.
                CCLog.i(TAG, "onForeground: away " + (int) awaySeconds + "s, keeping existing connections");
            }

            for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {

                // Sessions whose oauth tokens have expired are only marked for reconnect and are
                // never disconnected here, even on teardown. The oauth holder is dereferenced only
                // when a keychain item exists.
                if (session.keychainItem != null && session.oauth.isExpired()) {
                    session.needsReconnect = true;
                    continue;
                }

                if (teardown) {
                    session.disconnect();
                }
            }

            // The accumulator restarts from zero before validate runs.
            this.accumDt = 0;
            this.validate();

            CanaryCoreActiveManager.kCore().resyncActiveFolder();
        });
    }

    /**
     * @param session session to validate
     * @return boolean
     */
    public boolean shouldDelaySessionReconnectOnClose(CCSession session) {
        // Returns true for every session. The parameter is not read.
        return true;
    }

    @Override
    public synchronized void showVPNErrorDialogIfNeeded() {

        // One-shot: the flag is cleared under the lock before the check starts, so concurrent
        // callers start at most one check each time the flag is set.
        if (!this.shouldShowVPNDialog) {
            return;
        }

        this.shouldShowVPNDialog = false;

        ParallelExecutor.kAsync().executeAsync(() -> {

            boolean vpnConnected = CCConnectivity.kConnectivity().isVPNConnected();
            boolean pingSuccess = false;

            try {
                Runtime runTime = Runtime.getRuntime();
                // A single ping whose exit status 0 means a reply came back. If exec fails or the
                // thread is interrupted, pingSuccess stays false and no dialog appears.
                Process process = runTime.exec("/system/bin/ping -c 1 8.8.8.8");
                int     val = process.waitFor();
                pingSuccess = (val==0);

            } catch (IOException e)
            {}
            catch (InterruptedException e)
            {}

            // The dialog appears only when a VPN is up and the general internet is reachable. In
            // that case, failures to reach the mail provider are attributed to the VPN.
            if (vpnConnected && pingSuccess) {
                CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {

                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
                    alertDialogBuilder.setTitle(CCLocalizationManager.STR(R.string.Error));
                    // The dialog cannot be cancelled by tapping outside it or pressing back, so
                    // the user must press OK to dismiss it.
                    alertDialogBuilder.setCancelable(false);

                    String message = "Your VPN may be blocking connections to your email provider. Please disable and try again.";

                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setPositiveButton(CCLocalizationManager.STR(R.string.Ok), (dialog, which) -> {});

                    Executor.executeOnMainThread(() -> {
                        alertDialogBuilder.create().show();
                    });

                });
            }
        });
    }

    /**
     * Returns an error message for display, or null when the username is acceptable. The checks
     * run in order: empty, already registered, then format. An existing account's address is
     * therefore reported as already registered even before its format is checked.
     */
    public String validateUsername(String username) {
        if (username == null || username.equals("")) {
            return "Please enter a valid email address";
        }

        // Account Check
        CCSession existingSession = CanaryCoreAccountsManager.kAccounts().accountForUsername(username);

        if (existingSession != null) {
            return "Email Already registered!";
        }

        // Valid email check
        boolean isValid = CanaryCoreUtilitiesManager.kUtils().isEmailValid(username);

        if (isValid == false) {
            return "Email is not valid";
        }


        return null;
    }

}
