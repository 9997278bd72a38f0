/*
 * Single-method callback receiving an exception from an authentication step.
 */
package managers.firebase.blocks;

@FunctionalInterface
public interface CCFirebaseAuthenticationBlock {
    void call(Exception exception);
}
