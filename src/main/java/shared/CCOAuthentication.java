package shared;

import classes.CCKeyChain;

import java.util.concurrent.ConcurrentHashMap;

import objects.AuthenticationCompletionBlock;
import objects.CCOAuthProvider;
import objects.CCSession;

import shared.impls.CCOAuthenticationImplementation;

/**
 * A session's OAuth sign-in. Each instance holds the platform's authentication for its session,
 * made from the platform's prototype (factory name "kOAuth"); the static members reach the
 * providers and the keychain that holds the serialized tokens under each keychain item name.
 */
public class CCOAuthentication {
    public static final CCKeyChain FXKeychain = new CCKeyChain("FXKeychain");

    private static volatile CCOAuthenticationImplementation mPlatform;

    private final CCOAuthenticationImplementation mAuthentication;

    public CCOAuthentication(CCSession session) {
        mAuthentication = getPlatform().CCAuthWithSession(session);
    }

    /**
     * Resolved once from the factory. Throws through kFactory if no factory has been set yet.
     */
    private static CCOAuthenticationImplementation getPlatform() {
        if (mPlatform == null) {
            synchronized (CCOAuthenticationImplementation.class) {
                if (mPlatform == null) {
                    mPlatform = (CCOAuthenticationImplementation) CCFactoryManager.kFactory().getInstance("kOAuth");
                }
            }
        }

        return mPlatform;
    }

    public static ConcurrentHashMap providers() {
        return getPlatform().providers();
    }

    public static CCOAuthProvider providerForType(int type) {
        return getPlatform().providerForType(type);
    }

    /**
     * Stores a serialized auth state where authForKeychainItemName reads it back.
     */
    public static void putTokenInKeychain(String token, String keychainItemName) {
        FXKeychain.putString(keychainItemName, token);
    }

    public CCOAuthenticationImplementation getAuthentication() {
        return mAuthentication;
    }

    public String accessToken() {
        return mAuthentication.accessToken();
    }

    public void forceRefresh(AuthenticationCompletionBlock completion) {
        mAuthentication.forceRefresh(completion);
    }

    public boolean isExpired() {
        return mAuthentication.isExpired();
    }

    public boolean msalLoginUsedByAnotherAccount(String keychainItem, int providerType) {
        return mAuthentication.msalLoginUsedByAnotherAccount(keychainItem, providerType);
    }

    public void refresh() {
        mAuthentication.refresh();
    }

    public String refreshToken() {
        return mAuthentication.refreshToken();
    }

    public void removeAuthorization() {
        mAuthentication.removeAuthorization();
    }

    public void removeMSALSignIn(String msalEmail, int provider) {
        mAuthentication.removeMSALSignIn(msalEmail, provider);
    }

    public void restore() {
        mAuthentication.restore();
    }

    public void restoreOAuth() {
        mAuthentication.restoreOAuth();
    }

    public void updateUsingAuth(CCAuthState authentication, String appInfo, boolean persist) {
        mAuthentication.updateUsingAuth(authentication, appInfo, persist);
    }

    public void validateWithCompletionBlock(AuthenticationCompletionBlock completion) {
        mAuthentication.validateWithCompletionBlock(completion);
    }
}
