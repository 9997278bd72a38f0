/*
 * Functional callback that receives only an Exception after a label is removed.
 */
package managers.mailcorefolderoperations.blocks;

@FunctionalInterface
public interface CCIMAPRemoveLabelCompletionBlock {
    void call(Exception error);
}
