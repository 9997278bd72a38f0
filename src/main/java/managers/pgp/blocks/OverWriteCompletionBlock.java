/*
 * Functional callback receiving one boolean flag named isSafeToOverwrite.
 */
package managers.pgp.blocks;

@FunctionalInterface
public interface OverWriteCompletionBlock {
    void call(boolean isSafeToOverwrite);
}
