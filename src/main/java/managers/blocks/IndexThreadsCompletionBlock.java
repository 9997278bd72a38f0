/*
 * Callback that returns a Set to its caller instead of receiving one.
 */
package managers.blocks;

import java.util.Set;

public interface IndexThreadsCompletionBlock {
  public abstract Set call ();
}
