/*
 * Callback reporting whether an email-link sign-in attempt succeeded, as a boolean.
 */
package shared.impls.blocks;

public interface CCSignInWithEmailLinkCompletionBlock {
    void call(boolean success);
}
