/*
 * Single-method callback that hands a failure's Exception to its caller.
 */
package managers.login.blocks;

public interface GoogleApiReachedFailureBlock {
  void call(Exception e);
}
