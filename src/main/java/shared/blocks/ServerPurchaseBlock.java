/*
 * Functional callback receiving a JSON array, an exception and a boolean.
 */
package shared.blocks;

import org.json.JSONArray;

@FunctionalInterface
public interface ServerPurchaseBlock {
    void call(JSONArray response, Exception error, boolean response2);
}
