/*
 * Callback type whose single method accepts an Exception and returns nothing.
 */
package objects.blocks;

public interface DisconnectCompletionBlock {

    void call(Exception exception);
}
