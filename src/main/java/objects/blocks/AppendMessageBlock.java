/*
 * Functional callback carrying an Exception together with a primitive long uid value.
 */
package objects.blocks;

@FunctionalInterface
public interface AppendMessageBlock {

    void call(Exception error, long uid);
}
