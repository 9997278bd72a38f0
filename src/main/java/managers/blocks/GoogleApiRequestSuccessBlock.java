/*
 * Functional callback receiving a successful API result as an untyped concurrent map.
 */
package managers.blocks;

import java.util.concurrent.ConcurrentHashMap;

@FunctionalInterface
public interface GoogleApiRequestSuccessBlock {
  public abstract void call (ConcurrentHashMap result);
}
