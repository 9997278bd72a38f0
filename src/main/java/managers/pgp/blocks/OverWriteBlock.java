/*
 * Functional no-argument callback with a single call method and no result.
 */
package managers.pgp.blocks;

@FunctionalInterface
public interface OverWriteBlock {
    void call();
}
