/*
 * Functional callback receiving a notification object and its message string.
 */
package managers.blocks;

@FunctionalInterface
public interface CCNotificationFetchBlock {
  public abstract void call (Object notification, String message);
}
