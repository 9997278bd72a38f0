/*
 * Callback with no arguments, invoked when message rendering finishes.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCIMAPMessageRenderFinishBlock {
    void call();
}
