/*
 * Callback with three outcomes: password usable, biometric auth usable, or cancelled.
 */
package shared.impls;

public interface AuthCallback {
    void canUsePassword();
    void canUseBioAuth();
    void onCancel();
}
