/*
 * Functional callback that receives a JSON object response.
 */
package shared.blocks;

import org.json.JSONObject;

@FunctionalInterface
public interface InviteMailStatusCompletionBlock {
    void call(JSONObject response);
}
