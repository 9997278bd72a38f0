package shared.impls;

import classes.blocks.CCCallbackBlock;

/**
 * The app-access protection (device credential or biometrics). Only the platform can show the
 * prompt, so every member is its.
 */
public abstract class CCAuthManagerImplementation {
    public abstract void authDidCancel();

    public abstract void authDidSucceed();

    public abstract void canEnableProtectApp(AuthCallback closure);

    /**
     * True while an earlier successful authentication is still inside the grace window.
     */
    public abstract boolean checkValidity();

    public abstract boolean needsAuth();

    public abstract void requestForAuth();

    public abstract void requestForAuthInStartUp();

    public abstract void setComposeCallback(CCCallbackBlock block);
}
