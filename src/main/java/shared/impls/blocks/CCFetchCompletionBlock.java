/*
 * Callback taking response bytes, a key, an extension, a queue flag and JSON metadata.
 */
package shared.impls.blocks;

import org.json.JSONObject;

public interface CCFetchCompletionBlock {
    void call(byte[] response, byte[] key, String ext, boolean useQueue, JSONObject meta);
}
