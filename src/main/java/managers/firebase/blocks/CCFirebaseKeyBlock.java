/*
 * Single-method callback receiving only an exception, with no other result.
 */
package managers.firebase.blocks;

@FunctionalInterface
public interface CCFirebaseKeyBlock {
    void call(Exception exception);
}
