/*
 * Single-method callback with no arguments; being called is the only signal it carries.
 */
package managers.login.blocks;

public interface ReachableBlock {
  void call();
}
