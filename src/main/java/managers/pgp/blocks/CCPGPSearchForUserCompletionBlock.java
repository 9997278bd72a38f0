/*
 * Functional callback reporting a single boolean outcome through its call method.
 */
package managers.pgp.blocks;

@FunctionalInterface
public interface CCPGPSearchForUserCompletionBlock {
    void call(boolean foundUser);
}
