/*
 * Functional callback that receives a single Exception and returns nothing.
 */
package objects.blocks;

@FunctionalInterface
public interface CCExchangeCompletionBlock {

    void call(Exception error);
}
