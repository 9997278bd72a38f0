/*
 * Callback with no arguments, invoked when message rendering completes.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCIMAPMessageRenderCompletionBlock {
    void call();
}
