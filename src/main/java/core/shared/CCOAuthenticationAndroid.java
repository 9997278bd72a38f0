/*
 * Creates, restores, refreshes and removes a session's OAuth tokens in one of two forms, the
 * AppAuth state in auth or the MSAL result in msal; each update method clears the other form.
 * restore and refresh choose the route from the provider type that CCSession derives from the
 * keychain item name. Refreshes finish asynchronously and end in completion(success), with
 * markTokenChanged after a new token. MSAL apps are created on demand and waited for with a latch,
 * so those calls block their thread.
 */
package core.shared;

import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import async.ParallelExecutor;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientSecretBasic;

import objects.AuthenticationCompletionBlock;
import objects.CCMicrosoftGraph;
import objects.CCOAuthProvider;
import objects.CCSession;

import shared.CCAuthState;
import shared.CCLog;
import shared.CCOAuthentication;
import shared.impls.CCOAuthenticationImplementation;

/**
 * OAuth sign-in of one session on Android. Gmail, Outlook and Yahoo sessions hold an AppAuth
 * state, refreshed through the provider's token endpoint and kept in the keychain under the
 * session's keychain item. Microsoft 365 sessions (EWS, type 4, and Graph, type 5) hold an MSAL
 * result; the keychain item then stores the MSAL account id.
 */
public class CCOAuthenticationAndroid extends CCOAuthenticationImplementation {

    /**
     * Current MSAL sign-in; null for AppAuth sessions or until an MSAL refresh succeeds.
     * accessToken prefers it over auth.
     */
    public IAuthenticationResult msal;

    /**
     * Shared by all instances and built on first use by providers(); keys are the provider types
     * derived from keychain item names.
     */
    private static ConcurrentHashMap<Integer, CCOAuthProvider> providers;

    public CCOAuthenticationAndroid() {
        super();
    }

    public CCOAuthenticationAndroid(CCSession session) {
        super(session);
    }

    /**
     * Lets the shared code get an Android authentication bound to a given session.
     */
    @Override
    public CCOAuthenticationImplementation CCAuthWithSession(CCSession session) {
        return new CCOAuthenticationAndroid(session);
    }

    // === Providers ===

    @Override
    public synchronized ConcurrentHashMap providers() {
        // Only types 1 to 3 are registered; the MSAL types 4 and 5 have no entry, so
        // providerForType returns null for them.
        if (providers == null) {
            providers = new ConcurrentHashMap<>();
            // The client registrations belong to the app's publisher; these are placeholders.
            providers.put(1, new CCOAuthProvider("YOUR_GMAIL_CLIENT_ID", "", "https://accounts.google.com/o/oauth2/v2/auth",
                    "https://oauth2.googleapis.com/token", "https://mailapp.example/callback", "https://mail.google.com/ openid email profile", "Gmail"));
            providers.put(2, new CCOAuthProvider("YOUR_OUTLOOK_CLIENT_ID", "", "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                    "https://login.microsoftonline.com/common/oauth2/v2.0/token", "https://mailapp.example/callback",
                    "openid email offline_access https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send", "Outlook"));
            providers.put(3, new CCOAuthProvider("YOUR_YAHOO_CLIENT_ID", "", "https://api.login.yahoo.com/oauth2/request_auth",
                    "https://api.login.yahoo.com/oauth2/get_token", "https://mailapp.example/callback", "openid mail-w", "Yahoo"));
        }
        return providers;
    }

    @Override
    public CCOAuthProvider providerForType(int type) {
        return (CCOAuthProvider) providers().get(type);
    }

    @Override
    public String clientIDForProvider(int provider) {
        CCOAuthProvider oauthProvider = providerForType(provider);
        // Null when no provider is registered for the type.
        return oauthProvider != null ? oauthProvider.clientID : null;
    }

    // === MSAL ===

    /**
     * Scopes of a Microsoft sign-in: Graph mail for type 5, Exchange Web Services otherwise.
     */
    public static String[] msalScopes(int type) {
        // Type 5 matches graphAccountApp's config; every other value, including 4, gets the EWS
        // scope.
        if (type == 5) {
            return new String[]{"https://graph.microsoft.com/Mail.ReadWrite", "https://graph.microsoft.com/Mail.Send", "https://graph.microsoft.com/MailboxSettings.Read"};
        }
        return new String[]{"https://outlook.office365.com/EWS.AccessAsUser.All"};
    }

    /**
     * The MSAL app that keeps the Graph sign-ins. Blocks until MSAL has created it, so it must not
     * run on the main thread; null when it can't be created.
     */
    public static IMultipleAccountPublicClientApplication graphAccountApp() {
        return msalApp(R.raw.graph_config);
    }

    /**
     * Turns MSAL's callback-based creation into a blocking call: either callback releases the
     * latch, and the wait gives up after 30 seconds.
     */
    private static IMultipleAccountPublicClientApplication msalApp(int configResId) {
        AtomicReference<IPublicClientApplication> app = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        PublicClientApplication.create(CanaryCoreContextManager.kApplicationContext(), configResId, new IPublicClientApplication.ApplicationCreatedListener() {
            @Override
            public void onCreated(IPublicClientApplication application) {
                app.set(application);
                latch.countDown();
            }

            @Override
            public void onError(MsalException exception) {
                CCLog.e(TAG, "MSAL app not created: " + exception.getMessage());
                latch.countDown();
            }
        });
        try {
            // The await result is ignored: after a timeout app is still empty and null is
            // returned.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller; app may be empty, giving null.
            Thread.currentThread().interrupt();
        }
        // A single-account app also gives null, since only the multiple-account form can look up
        // an account by id.
        return app.get() instanceof IMultipleAccountPublicClientApplication ? (IMultipleAccountPublicClientApplication) app.get() : null;
    }

    /**
     * Takes a fresh MSAL sign-in for the session: the keychain item keeps the account id.
     */
    public void updateUsingMSAL(IAuthenticationResult result, String keychainItem, boolean ignoreCertificate) {
        msal = result;
        auth = null;
        session.keychainItem = keychainItem;
        setIgnoreCertificate(ignoreCertificate);
        if (result != null && result.getAccount() != null) {
            // Only the account id is stored; refreshMSAL reads it back to find the account for a
            // silent token.
            CCOAuthentication.FXKeychain.putString(keychainItem, result.getAccount().getId());
        }
        CCMicrosoftGraph.rememberSignIn(keychainItem, CCSession.providerForKeychainItemName(keychainItem));
        markTokenChanged();
    }

    /**
     * Moves the session onto another authentication's MSAL sign-in, stored under keychainItem.
     */
    @Override
    public void adoptMSAL(CCOAuthenticationImplementation authentication, String keychainItem, boolean ignoreCertificate) {
        // The cast assumes an Android authentication. Nothing is written to the keychain here, so
        // keychainItem must already hold the account id for later refreshes.
        msal = ((CCOAuthenticationAndroid) authentication).msal;
        auth = null;
        session.keychainItem = keychainItem;
        setIgnoreCertificate(ignoreCertificate);
        markTokenChanged();
    }

    @Override
    public String msalUserId() {
        if (!isMSAL()) {
            return null;
        }
        // The account id that updateUsingMSAL stored under the keychain item.
        return CCOAuthentication.FXKeychain.getString(session.keychainItem);
    }

    /**
     * The setting is stored per username, so a session without one yet keeps its default.
     */
    private void setIgnoreCertificate(boolean ignoreCertificate) {
        if (session.username() != null) {
            session.setIgnoreCertificate(ignoreCertificate);
        }
    }

    private boolean isMSAL() {
        int type = CCSession.providerForKeychainItemName(session.keychainItem);
        return type == 4 || type == 5;
    }

    private void refreshMSAL() {
        // isRefreshingMSAL is cleared only at the end of the background task, whether the refresh
        // worked or not.
        isRefreshingMSAL = true;
        forceNextMSALRefresh = false;
        // Captured so the background task uses this item even if session.keychainItem changes
        // meanwhile.
        String keychainItem = session.keychainItem;
        int type = CCSession.providerForKeychainItemName(keychainItem);
        // Runs off the calling thread because msalApp blocks on its latch and this
        // acquireTokenSilent overload is the blocking form.
        ParallelExecutor.kAsync().executeAsync(() -> {
            boolean success = false;
            try {
                // Same type test as msalScopes, so the config and the requested scopes match.
                IMultipleAccountPublicClientApplication app = msalApp(type == 5 ? R.raw.graph_config : R.raw.msal_config);
                String accountId = CCOAuthentication.FXKeychain.getString(keychainItem);
                // No app, no stored id or an unknown account leaves success false and msal
                // unchanged.
                IAccount account = app != null && accountId != null ? app.getAccount(accountId) : null;
                if (account != null) {
                    String authority = app.getConfiguration().getDefaultAuthority().getAuthorityURL().toString();
                    msal = app.acquireTokenSilent(msalScopes(type), account, authority);
                    // success needs a non-null result, but markTokenChanged runs whenever the
                    // account was found and no exception was thrown.
                    success = msal != null;
                    markTokenChanged();
                }
            } catch (Exception e) {
                CCLog.e(TAG, "[" + keychainItem + "] MSAL refresh failed: " + e.getMessage());
            }
            // Reached after a token, a missing account or a caught exception, so the caller hears
            // back in each of these cases.
            isRefreshingMSAL = false;
            completion(success);
        });
    }

    // === Tokens ===

    @Override
    public String accessToken() {
        // An MSAL token takes precedence over any AppAuth state.
        if (msal != null) {
            return msal.getAccessToken();
        }
        return auth != null ? auth.getAccessToken() : null;
    }

    @Override
    public String refreshToken() {
        // Only the AppAuth state supplies a refresh token here; MSAL sessions get null.
        return auth != null ? auth.getRefreshToken() : null;
    }

    /**
     * True when the session has nothing to get an access token with: no MSAL result, and no
     * AppAuth state holding a refresh token.
     */
    @Override
    public boolean isExpired() {
        if (isMSAL()) {
            return msal == null;
        }
        return auth == null || auth.getRefreshToken() == null;
    }

    /**
     * Takes the AppAuth state for the session and stores it under keychainItem.
     */
    @Override
    public void updateUsingAuth(CCAuthState authentication, String keychainItem, boolean ignoreCertificate) {
        auth = authentication;
        msal = null;
        session.keychainItem = keychainItem;
        setIgnoreCertificate(ignoreCertificate);
        if (authentication != null && keychainItem != null) {
            // The whole AppAuth state goes in as its JSON serialisation.
            CCOAuthentication.putTokenInKeychain(authentication.jsonSerializeString(), keychainItem);
        }
        markTokenChanged();
    }

    /**
     * Reads the stored sign-in back: the AppAuth state from the keychain, or a silent MSAL token.
     */
    @Override
    public void restore() {
        if (isMSAL()) {
            // MSAL results are not stored, so restoring means asking MSAL for a silent token,
            // which arrives asynchronously.
            refresh();
            return;
        }
        // Leaves auth null when the keychain holds nothing for the item.
        auth = authForKeychainItemName(session.keychainItem);
    }

    @Override
    public void restoreOAuth() {
        // Skips the keychain read or MSAL request when either form of token is already held.
        if (auth == null && msal == null) {
            restore();
        }
    }

    @Override
    public void refresh() {
        // A second call during a refresh returns at once and reports no completion of its own.
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        markRefreshAttempt();

        if (isMSAL()) {
            refreshMSAL();
            return;
        }
        if (auth == null) {
            // Falls back to the keychain when the state isn't in memory yet.
            auth = authForKeychainItemName(session.keychainItem);
        }
        CCOAuthProvider provider = providerForType(CCSession.providerForKeychainItemName(session.keychainItem));
        // Without a refresh token or a registered provider there is nothing to refresh with, so it
        // fails at once.
        if (auth == null || auth.getRefreshToken() == null || provider == null) {
            completion(false);
            return;
        }

        AuthState state = ((CCAuthStateAndroid) auth.getAuthState()).getAuthStateAndroid();
        AuthorizationService service = new AuthorizationService(CanaryCoreContextManager.kApplicationContext());
        try {
            // Sends the refresh grant, authenticating by HTTP Basic with the provider's client
            // secret; the callback runs once the request ends, either way.
            service.performTokenRequest(state.createTokenRefreshRequest(), new ClientSecretBasic(provider.clientSecret), (response, exception) -> {
                // Records the response or the error on the AppAuth state before auth is serialised
                // for the keychain.
                state.update(response, exception);
                // Disposed only in the callback, since the service must live until the response
                // arrives.
                service.dispose();
                // AppAuth passes either a response or an exception, so a null response means
                // failure.
                boolean success = response != null;
                if (success) {
                    CCOAuthentication.putTokenInKeychain(auth.jsonSerializeString(), session.keychainItem);
                    markTokenChanged();
                } else {
                    CCLog.e(TAG, "[" + session.keychainItem + "] Token refresh failed: " + (exception != null ? exception.getMessage() : ""));
                }
                completion(success);
            });
        } catch (Exception e) {
            // Errors raised before the request went out land here; no callback will follow, so the
            // service is disposed and failure reported now.
            service.dispose();
            CCLog.e(TAG, "[" + session.keychainItem + "] Token refresh not started: " + e.getMessage());
            completion(false);
        }
    }

    /**
     * Reports true at once while the AppAuth access token is still good, else after a refresh.
     */
    @Override
    public void validateWithCompletionBlock(AuthenticationCompletionBlock completion) {
        // MSAL sessions, and AppAuth sessions with no state or a token needing refresh, go through
        // refresh.
        if (!isMSAL() && auth != null && !((CCAuthStateAndroid) auth.getAuthState()).getAuthStateAndroid().getNeedsTokenRefresh()) {
            completion.call(true);
            return;
        }
        refresh(completion);
    }

    @Override
    public void removeAuthorization() {
        // Without a keychain item there is nothing stored to delete; both token forms are still
        // cleared in memory.
        if (session.keychainItem != null) {
            CCOAuthentication.FXKeychain.remove(session.keychainItem);
        }
        auth = null;
        msal = null;
    }
}
