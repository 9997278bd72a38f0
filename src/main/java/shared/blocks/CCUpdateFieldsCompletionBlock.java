/*
 * Callback receiving a JSON response together with any exception.
 */
package shared.blocks;

import org.json.JSONObject;

public interface CCUpdateFieldsCompletionBlock {
    void call(JSONObject response, Exception error);
}
