/*
 * Functional callback accepting a lone Exception argument and returning void.
 */
package objects.blocks;

@FunctionalInterface
public interface SetFlagsBlock {

    void call(Exception error);
}
