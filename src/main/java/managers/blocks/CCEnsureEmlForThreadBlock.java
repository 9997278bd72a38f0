/*
 * Functional callback handed the CCThread whose eml has been ensured.
 */
package managers.blocks;

import objects.CCThread;

@FunctionalInterface
public interface CCEnsureEmlForThreadBlock {
  public abstract void call (CCThread thread);
}
