/*
 * Callback that hands over a CCProvider value when the work completes.
 */
package managers.blocks;

import managers.CCProvider;

public interface AsyncServiceForEmailCompletionBlock {
  public abstract void call (CCProvider service);
}
