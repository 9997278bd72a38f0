/*
 * Callback receiving a CCVadeSecureResult or an error; classifyMid passes null for both when it
 * skips a request.
 */
package managers.blocks;

import objects.CCVadeSecureResult;

public interface CCVadeSecureResultBlock {
  public abstract void call(CCVadeSecureResult result, Exception error);
}
