/*
 * Functional callback with an Exception and a boolean flagging that idle is unavailable.
 */
package objects.blocks;

@FunctionalInterface
public interface CCMailIdleBlock {

    void call(Exception error, boolean idleNotAvailable);
}
