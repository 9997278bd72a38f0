/*
 * Functional callback reporting as a boolean whether scheduling succeeded.
 */
package managers.blocks;

@FunctionalInterface
public interface CCScheduleCompletionBlock {
  public abstract void call (boolean success);
}
