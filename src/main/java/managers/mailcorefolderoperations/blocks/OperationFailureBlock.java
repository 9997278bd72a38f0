/*
 * Functional callback that receives the Exception that made an operation fail.
 */
package managers.mailcorefolderoperations.blocks;

@FunctionalInterface
public interface OperationFailureBlock {
    void call(Exception error);
}
