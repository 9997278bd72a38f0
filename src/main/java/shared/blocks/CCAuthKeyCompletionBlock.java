/*
 * Callback that receives a single string response.
 */
package shared.blocks;

public interface CCAuthKeyCompletionBlock {
    void call(String response);
}
