/*
 * Single-method callback that delivers a raw ConcurrentHashMap of parameters to its caller.
 */
package managers.login.blocks;

import java.util.concurrent.ConcurrentHashMap;

public interface GoogleApiReachedSuccessBlock {
  void call(ConcurrentHashMap params);
}
