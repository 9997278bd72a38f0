/*
 * Callback that receives a single string response.
 */
package shared.blocks;

public interface CCSocketUrlCompletionBlock {
    void call(String response);
}
