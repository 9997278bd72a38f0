/*
 * Tracks token state for one session and queues completion callbacks around a refresh.
 * refresh(completion) adds the callback and then calls refresh(). completion drains every queued
 * callback with one result and clears isRefreshing. The times of the last refresh attempt and the
 * last token change feed tokenIsSettling, which reports a 15-second settling window. A static
 * lookup rebuilds auth state from a keychain string. msalLoginUsedByAnotherAccount compares
 * keychain-stored values across all accounts.
 */
package shared.impls;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import managers.CanaryCoreAccountsManager;

import objects.AuthenticationCompletionBlock;
import objects.CCOAuthProvider;
import objects.CCSession;
import objects.CCThreadSafeSet;

import shared.CCAuthState;
import shared.CCOAuthentication;
import shared.CCTime;

public abstract class CCOAuthenticationImplementation {
    public static ConcurrentHashMap dict;
    public CCAuthState auth;
    public CCSession session;
    protected static String TAG = "[AUTH]";
    /**
     * Only the session constructor creates this set. An instance made with the no-arg constructor
     * needs it assigned before refresh(completion), completion or failPendingCompletions run.
     */
    public CCThreadSafeSet completions;
    public Future queuedRefresh;
    /**
     * Read by tokenIsSettling and cleared by completion. failPendingCompletions leaves it
     * unchanged.
     */
    public volatile boolean isRefreshing;
    /** True when an MSAL refresh is in-flight for this session. */
    protected boolean isRefreshingMSAL;

    /** Set to true (via {@link #forceRefresh}) to request that the next MSAL refresh really runs. */
    protected volatile boolean forceNextMSALRefresh;

    /**
     * Zero means no attempt has been recorded. tokenIsSettling treats zero as outside the window.
     */
    private volatile double lastRefreshAttemptAt;
    private volatile double lastTokenChangeAt;
    /**
     * The window is compared against differences of CCTime.kSystemTime readings.
     */
    private static final double kStaleTokenFailureWindowSeconds = 15.0;

    public CCOAuthenticationImplementation() {
    }

    public CCOAuthenticationImplementation(CCSession session) {
        this.session = session;
        completions = new CCThreadSafeSet();
    }

    /**
     * Synchronized on the class, so concurrent keychain decodes run one at a time. It gives null
     * for a null name, a provider missing from the providers map, or no stored string.
     */
    public static synchronized CCAuthState authForKeychainItemName(String keychainItemName){
        if (keychainItemName == null) {
            return null;
        }
        int provider = CCSession.providerForKeychainItemName(keychainItemName);
        CCOAuthProvider authProvider = (CCOAuthProvider) CCOAuthentication.providers().get(provider);
        if (authProvider == null){
            return null;
        }
        String encoded = CCOAuthentication.FXKeychain.getString(keychainItemName);
        return encoded != null ? new CCAuthState(encoded) : null;
    }

    public CCOAuthenticationImplementation CCAuthWithSession(CCSession session) {
        throw new RuntimeException("Stub!!");
    }

    public String accessToken() {
        throw new RuntimeException("Stub!!");
    }

    public void adoptMSAL(CCOAuthenticationImplementation authentication, String keychainItem, boolean lastReference) {
        throw new RuntimeException("Stub!!");
    }

    public String clientIDForProvider(int provider) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Every queued block gets the same success value. isRefreshing is cleared only after all of
     * them have run, so a block still sees the flag's earlier value.
     */
    public void completion(boolean success) {
        ArrayList<AuthenticationCompletionBlock> blocks = (ArrayList<AuthenticationCompletionBlock>) completions.popAll();
        for (AuthenticationCompletionBlock block : blocks) {
            block.call(success);
        }
        isRefreshing = false;
    }

    public void connectivityRestored() {
        // no-op by default
    }

    /**
     * Fail and drain any pending completion blocks.
     */
    protected void failPendingCompletions() {
        ArrayList<AuthenticationCompletionBlock> blocks = (ArrayList<AuthenticationCompletionBlock>) completions.popAll();
        for (AuthenticationCompletionBlock block : blocks) {
            block.call(false);
        }
    }

    /**
     * Force a token refresh, flagging the next MSAL refresh as forced.
     */
    public void forceRefresh(AuthenticationCompletionBlock completion) {
        // Set before refresh is called, so the refresh it starts can read the flag. Nothing shown
        // here resets it.
        forceNextMSALRefresh = true;
        refresh(completion);
    }

    public CCAuthState getAuth() {
        return auth;
    }

    public boolean isExpired() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Records the time that tokenIsSettling measures its first window from.
     */
    protected void markRefreshAttempt() {
        lastRefreshAttemptAt = CCTime.kSystemTime();
    }

    public void markTokenChanged() {
        lastTokenChangeAt = CCTime.kSystemTime();
    }

    public boolean msalAppsShareAccounts() {
        return false;
    }

    /**
     * Returns true if another account in the active account set
     * is signed in with the same MSAL login stored in the keychain.
     */
    public boolean msalLoginUsedByAnotherAccount(String keychainItem, int providerType) {
        // A null keychain item, or one with no stored value, gives false with no account scan.
        String msalUserId = keychainItem != null ? CCOAuthentication.FXKeychain.getString(keychainItem) : null;
        if (msalUserId == null) {
            return false;
        }
        // Apps that don't share the MSAL sign-in account must restrict
        // matching to the same provider type.
        boolean sameAppRequired = !msalAppsShareAccounts();
        // Copies the account collection so the loop does not iterate the manager's own collection.
        ArrayList<CCSession> accounts = new ArrayList<>(CanaryCoreAccountsManager.kAccounts().allAccounts);
        for (CCSession other : accounts) {
            // Skips accounts without a keychain item and any account sharing the caller's own
            // item.
            if (other.keychainItem == null
                    || keychainItem.equals(other.keychainItem)) {
                continue;
            }
            // If this app requires same-app matching, skip accounts from
            // different providers.
            if (sameAppRequired && other.provider() != providerType) {
                continue;
            }
            // For example, two accounts with different keychain items whose stored strings are
            // equal give true.
            if (msalUserId.equals(CCOAuthentication.FXKeychain.getString(other.keychainItem))) {
                return true;
            }
        }
        return false;
    }

    public String msalTenantId() {
        return null;
    }

    public String msalUserId() {
        return null;
    }

    public CCOAuthProvider providerForType(int type) {
        throw new RuntimeException("Stub!!");
    }

    public ConcurrentHashMap providers() {
        throw new RuntimeException("Stub!!");
    }

    public void refresh() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * A null completion is not queued, but refresh still runs.
     */
    public void refresh(AuthenticationCompletionBlock completion) {
        if (completion != null) {
            completions.add(completion);
        }
        refresh();
    }

    public String refreshToken() {
        throw new RuntimeException("Stub!!");
    }

    public void removeAuthorization() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Remove the cached account for the given MSAL user from the MSAL token cache.
     * Default no-op.
     */
    public void removeMSALSignIn(String msalEmail, int provider) {
        // no-op on base class
    }

    public void restore() {
        throw new RuntimeException("Stub!!");
    }

    public void restoreOAuth() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * True while a refresh is in flight and began within 15 of the last attempt, or when the token
     * changed within 15. For example, with the attempt at 100 and now at 110, 10 < 15 gives true.
     * At 120 the method falls through to the change check, and a lastTokenChangeAt of 0 gives
     * false.
     */
    public boolean tokenIsSettling() {
        double now = CCTime.kSystemTime();
        double lastAttempt = lastRefreshAttemptAt;
        if (isRefreshing
                && lastAttempt > 0
                && (now - lastAttempt) < kStaleTokenFailureWindowSeconds) {
            return true;
        }
        double lastChange = lastTokenChangeAt;
        return lastChange > 0
                && (now - lastChange) < kStaleTokenFailureWindowSeconds;
    }

    public void updateUsingAuth(CCAuthState authentication, String appInfo, boolean persist) {
        throw new RuntimeException("Stub!!");
    }

    public void validateWithCompletionBlock(AuthenticationCompletionBlock completion) {
        throw new RuntimeException("Stub!!");
    }
}
