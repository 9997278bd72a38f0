/*
 * Functional callback receiving one boolean, named revert, and returning nothing.
 */
package objects.blocks;

@FunctionalInterface
public interface SwipeCompletionHandler {

    void call(boolean revert);
}
