/*
 * Functional no-argument callback run when thread organizing finishes.
 */
package managers.blocks;

@FunctionalInterface
public interface ThreadOrganizerCompletionBlock {
  public abstract void call ();
}
