/*
 * Callback that receives a single JSON object result.
 */
package shared.blocks;

import org.json.JSONObject;

public interface CCResultBlock {
    void call(JSONObject response);
}
