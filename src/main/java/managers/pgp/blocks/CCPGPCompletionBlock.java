/*
 * Callback with one call method that takes nothing and returns nothing.
 */
package managers.pgp.blocks;

public interface CCPGPCompletionBlock {
    void call();
}
