/*
 * Functional interface for a void callback that takes no arguments.
 */
package classes.blocks;

@FunctionalInterface
public interface MoveUnmappedThreadsCompletionBlock {

    public void call();
}
