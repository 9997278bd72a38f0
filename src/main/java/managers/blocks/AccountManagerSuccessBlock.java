/*
 * Callback receiving a successful result as an untyped concurrent map.
 */
package managers.blocks;

import java.util.concurrent.ConcurrentHashMap;

public interface AccountManagerSuccessBlock {
  public abstract void call (ConcurrentHashMap result);
}
