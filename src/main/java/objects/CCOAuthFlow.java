/*
 * Wraps a process-wide flow implementation that must be registered with setAuthFlow before any
 * instance is constructed; otherwise construction throws a RuntimeException. Each instance keeps
 * the object that the implementation's init returns for its completion block, and forwards resume
 * calls to it.
 */
package objects;

import objects.blocks.AuthFlowCompletionBlock;

import shared.CCAuthState;
import shared.impls.CCOAuthFlowImplementation;

public class CCOAuthFlow {

    private static CCOAuthFlowImplementation mInstance;
    private CCOAuthFlowImplementation mAuthFlow;

    public CCOAuthFlow(AuthFlowCompletionBlock authFlowCompletionBlock) {
        mAuthFlow = CCOAuthFlow.getInstance().init(authFlowCompletionBlock);
    }

    private static synchronized CCOAuthFlowImplementation getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("CCOAuthFLow's Platform is not defined");
        }
        return mInstance;
    }

    public static synchronized void setAuthFlow(CCOAuthFlowImplementation mInstance) {
        CCOAuthFlow.mInstance = mInstance;
    }

    public CCOAuthFlowImplementation getAuthFlow() {
        return mAuthFlow;
    }

    public void resume(CCAuthState authState, Exception error) {
        mAuthFlow.resume(authState, error);
    }

}
