/*
 * Functional callback receiving the exception from a failed API request.
 */
package managers.blocks;

@FunctionalInterface
public interface GoogleApiRequestFailureBlock {
  public abstract void call (Exception exception);
}
