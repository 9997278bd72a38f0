/*
 * Callback that receives a single string response.
 */
package shared.blocks;

public interface CCAccessKeyCompletionBlock {
    void call(String response);
}
