/*
 * Functional no-argument callback run once an eml has been ensured.
 */
package managers.blocks;

@FunctionalInterface
public interface CCEnsureEmlBlock {
  public abstract void call ();
}
