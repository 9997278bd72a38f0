/*
 * Functional callback that receives a JSON object response.
 */
package shared.blocks;

import org.json.JSONObject;

@FunctionalInterface
public interface CCPaymentsAuthInformationJsonBlock {
    void call(JSONObject response);
}
