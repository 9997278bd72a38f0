/*
 * Callback type accepting one Exception argument, with a void result.
 */
package objects.blocks;

public interface SessionFailureBlock {

    void call(Exception error);
}
