/*
 * Functional callback with a single Exception parameter and no result.
 */
package objects.blocks;

@FunctionalInterface
public interface SendMessageBlock {

    void call(Exception error);
}
