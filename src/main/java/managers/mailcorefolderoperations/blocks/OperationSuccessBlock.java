/*
 * Functional callback with no arguments, invoked when an operation succeeds.
 */
package managers.mailcorefolderoperations.blocks;

@FunctionalInterface
public interface OperationSuccessBlock {
    void call();
}
