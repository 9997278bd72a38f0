/*
 * Functional callback receiving a single Exception and returning nothing.
 */
package objects.blocks;

@FunctionalInterface
public interface CloseStoreBlock {

    void call(Exception error);
}
