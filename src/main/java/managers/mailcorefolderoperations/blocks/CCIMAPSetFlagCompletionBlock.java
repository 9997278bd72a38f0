/*
 * Functional callback that receives only an Exception after a flag is set.
 */
package managers.mailcorefolderoperations.blocks;

@FunctionalInterface
public interface CCIMAPSetFlagCompletionBlock {
    void call(Exception error);
}
