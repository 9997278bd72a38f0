/*
 * Callback receiving an untyped object when thread organizing finishes.
 */
package managers.blocks;

public interface ThreadOrganizerWithObjectCompletionBlock {
  public abstract void call (Object object);
}
