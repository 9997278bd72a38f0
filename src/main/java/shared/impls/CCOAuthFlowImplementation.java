/*
 * Holds the state of one authorization flow for its callers. That state is a completion block,
 * success and failure blocks, an email, a secret, a keychain item name, an int type, a
 * certificate-ignore flag, a Future and a SerialExecutor. Fields are read and written only through
 * plain getters and setters. init and resume throw RuntimeException in this base. prefixForType
 * turns a type code into a string prefix.
 */
package shared.impls;

import async.SerialExecutor;

import java.util.concurrent.Future;

import managers.login.blocks.MSALFailureBlock;
import managers.login.blocks.MSALSuccessBlock;

import objects.blocks.AuthFlowCompletionBlock;

import shared.CCAuthState;

public abstract class CCOAuthFlowImplementation {
    protected AuthFlowCompletionBlock completionBlock;
    protected String email;
    protected MSALFailureBlock failureBlock;
    protected MSALSuccessBlock successBlock;
    /**
     * A raw Future, stored and returned exactly as set.
     */
    protected Future resumeTask;
    /**
     * An int code. prefixForType recognises the values 1 to 5.
     */
    protected int type;
    /**
     * Each instance creates its own executor named "canary.oauth". setSe can replace it.
     */
    protected SerialExecutor se = new SerialExecutor("canary.oauth");
    protected String keyChainItemName;
    protected boolean ignoreCert;
    protected String secret;

    public AuthFlowCompletionBlock getCompletionBlock() {
        return completionBlock;
    }

    public String getEmail() {
        return email;
    }

    public MSALFailureBlock getFailureBlock() {
        return failureBlock;
    }

    public String getKeyChainItemName() {
        return keyChainItemName;
    }

    public Future getResumeTask() {
        return resumeTask;
    }

    public SerialExecutor getSe() {
        return se;
    }

    public String getSecret() {
        return secret;
    }

    public MSALSuccessBlock getSuccessBlock() {
        return successBlock;
    }

    public int getType() {
        return type;
    }


    public CCOAuthFlowImplementation init(AuthFlowCompletionBlock completionBlock) {
        throw new RuntimeException("Stub!!");
    }

    public boolean isIgnoreCert() {
        return ignoreCert;
    }

    /**
     * Maps 1 to "", 2 to "Outlook_", 3 to "Yahoo_", 4 to "EWS_" and 5 to "Graph_". Any other value
     * gives null, so callers must tell the empty prefix of code 1 apart from null.
     */
    public String prefixForType(int type) {
        if (type == 1) {
            return "";
        }
        if (type == 3) {
            return "Yahoo_";
        }
        if (type == 2) {
            return "Outlook_";
        }
        if (type == 4) {
            return "EWS_";
        }
        if (type == 5) {
            return "Graph_";
        }
        return null;
    }

    public void resume(CCAuthState auth, Exception error) {
        throw new RuntimeException("Stub!!");
    }

    public void setCompletionBlock(AuthFlowCompletionBlock completionBlock) {
        this.completionBlock = completionBlock;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFailureBlock(MSALFailureBlock failureBlock) {
        this.failureBlock = failureBlock;
    }

    public void setIgnoreCert(boolean ignoreCert) {
        this.ignoreCert = ignoreCert;
    }

    /**
     * The parameter name differs from the field, but the value is stored directly.
     */
    public void setKeyChainItemName(String keyChainItem) {
        keyChainItemName = keyChainItem;
    }

    public void setResumeTask(Future resumeTask) {
        this.resumeTask = resumeTask;
    }

    public void setSe(SerialExecutor se) {
        this.se = se;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setSuccessBlock(MSALSuccessBlock successBlock) {
        this.successBlock = successBlock;
    }

    public void setType(int type) {
        this.type = type;
    }
}
