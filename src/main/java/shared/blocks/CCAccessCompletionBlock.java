/*
 * Callback receiving a success flag, a JSON response and any exception.
 */
package shared.blocks;

import org.json.JSONObject;

public interface CCAccessCompletionBlock {
    void call(boolean success, JSONObject response, Exception error);
}
