/*
 * Functional callback receiving a JSON object of authorization info, usable as lambda.
 */
package managers.blocks;

import org.json.JSONObject;

@FunctionalInterface
public interface CCAuthInfoBlock {
  public abstract void call (JSONObject info);
}
