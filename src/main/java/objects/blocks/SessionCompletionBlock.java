/*
 * Callback type whose one method takes an Exception and returns nothing.
 */
package objects.blocks;

public interface SessionCompletionBlock {

    void call(Exception error);
}
