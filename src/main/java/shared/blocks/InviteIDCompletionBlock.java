/*
 * Functional callback receiving a string response and any exception.
 */
package shared.blocks;

@FunctionalInterface
public interface InviteIDCompletionBlock {
    void call(String response, Exception error);
}
