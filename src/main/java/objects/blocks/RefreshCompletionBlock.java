/*
 * Functional callback taking no arguments and returning nothing.
 */
package objects.blocks;

@FunctionalInterface
public interface RefreshCompletionBlock {

    void call();
}
