/*
 * Single-method callback that hands a failure's exception to the caller.
 */
package managers.blocks;

public interface AccountManagerFailureBlock {
  void call (Exception exception);
}
