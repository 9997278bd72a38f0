/*
 * Functional callback type whose only method takes an Exception.
 */
package objects.blocks;

@FunctionalInterface
public interface CloseTransportBlock {

    void call(Exception error);
}
