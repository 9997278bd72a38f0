/*
 * Callback receiving an exception and JSON string; its implementation may throw JSONException.
 */
package managers.blocks;

import org.json.JSONException;

public interface JsonCompletionBlock {
  public abstract void call (Exception exception, String json) throws JSONException;
}
