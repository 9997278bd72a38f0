/*
 * Functional callback receiving one chat message as a plain string.
 */
package managers.blocks;

@FunctionalInterface
public interface CCChatMessageBlock {
  public abstract void call (String message);
}
