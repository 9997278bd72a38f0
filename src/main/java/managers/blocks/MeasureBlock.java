/*
 * Functional no-argument block, passed as the work to be measured.
 */
package managers.blocks;

@FunctionalInterface
public interface MeasureBlock {
  public abstract void call ();
}
