/*
 * No-argument callback wrapping one unit of operation work.
 */
package managers.blocks;

public interface CCOperationBlock {
  public abstract void call ();
}
