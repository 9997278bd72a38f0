/*
 * Functional callback for an operation's completion that receives whether it was cancelled.
 */
package managers.mailcorefolderoperations.blocks;

@FunctionalInterface
public interface OperationCompletionBlock {
    void call(boolean cancel);
}
