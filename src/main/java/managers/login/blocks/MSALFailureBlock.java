/*
 * Single-method callback that passes an Exception back to its caller.
 */
package managers.login.blocks;

public interface MSALFailureBlock {
  public void call(Exception e);
}
