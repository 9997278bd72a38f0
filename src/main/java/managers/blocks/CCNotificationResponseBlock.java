/*
 * Functional callback receiving an exception and response string from a notification call.
 */
package managers.blocks;

@FunctionalInterface
public interface CCNotificationResponseBlock {
  public abstract void call (Exception exception, String response);
}
