/*
 * Single-method callback that hands a CCSession to its caller.
 */
package managers.login.blocks;

import objects.CCSession;

public interface MSALSuccessBlock {
  public void call(CCSession session);
}
