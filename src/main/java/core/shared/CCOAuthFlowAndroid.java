/*
 * Completes an OAuth authorization on Android. resume turns the returned auth state into a stored
 * token and a session, then reports the outcome through the callback blocks. The AppAuth service,
 * request and intent are only held here, through getters and setters, for the code that starts the
 * flow. init returns a new instance bound to the given completion block and leaves this one
 * unchanged.
 */
package core.shared;

import android.content.Intent;

import com.microsoft.identity.common.internal.providers.oauth2.IDToken;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;

import objects.CCSession;
import objects.blocks.AuthFlowCompletionBlock;

import shared.CCAuthState;
import shared.CCConnectivity;
import shared.CCOAuthentication;
import shared.impls.CCOAuthFlowImplementation;

public class CCOAuthFlowAndroid extends CCOAuthFlowImplementation {
    protected AuthorizationService authService;
    protected AuthorizationRequest request;
    protected Intent authIntent;

    public CCOAuthFlowAndroid() {

    }

    public CCOAuthFlowAndroid(AuthFlowCompletionBlock block) {
        completionBlock = block;
    }

    public Intent getAuthIntent() {
        return authIntent;
    }

    public void setAuthIntent(Intent authIntent) {
        this.authIntent = authIntent;
    }

    public AuthorizationService getAuthService() {
        return authService;
    }

    public void setAuthService(AuthorizationService authService) {
        this.authService = authService;
    }

    public AuthorizationRequest getRequest() {
        return request;
    }

    public void setRequest(AuthorizationRequest request) {
        this.request = request;
    }

    @Override
    public CCOAuthFlowImplementation init(AuthFlowCompletionBlock block) {
        return new CCOAuthFlowAndroid(block);
    }

    @Override
    public void resume(CCAuthState authState, Exception ex) {
        // The whole body runs through se.executeSync, and completionBlock is called last on both
        // the failure path and the success path.
        resumeTask = se.executeSync(() -> {
            // A missing auth state counts as a failure even when ex is null; in that case
            // failureBlock receives null.
            if (ex != null || authState == null) {
                failureBlock.call(ex);
                completionBlock.call(this);
                return null;
            }

            // read the email claim from the ID token, if present
            IDToken token = null;

            if (authState.getIdToken() != null) {
                token = new IDToken(authState.getIdToken());
            }

            // If there is no ID token, or the token has no email claim, email keeps whatever value
            // it already had.
            if (token != null && token.getTokenClaims().get("email") != null) {
                email = (String) token.getTokenClaims().get("email");
            }

            final String prefix = prefixForType(type);
            // The keychain item name is the type's prefix followed by the email, so each account
            // type and address gets its own entry.
            keyChainItemName = prefix + email;

            // save to keychain
            final String jsonAuthState = authState.jsonSerializeString();
            CCOAuthentication.putTokenInKeychain(jsonAuthState, keyChainItemName);

            // create the session
            final CCSession session = CCConnectivity.kConnectivity().createSessionUsingAuth(authState, this.keyChainItemName, this.ignoreCert, this.email);

            successBlock.call(session);

            completionBlock.call(this);
            return null;
        });
    }
}
