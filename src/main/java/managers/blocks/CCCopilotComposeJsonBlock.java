/*
 * Callback receiving a JSON string, numeric status code and error text together.
 */
package managers.blocks;

public interface CCCopilotComposeJsonBlock {
  public abstract void call(String json, int code, String error);
}
