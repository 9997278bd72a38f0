/*
 * Functional callback receiving a single boolean selected state.
 */
package objects.blocks;

@FunctionalInterface
public interface CCStatusItemBlock {

    void call(boolean selected);
}
