/*
 * No-argument callback; the call carries no data, only the signal.
 */
package managers.blocks;

public interface ActiveFolderFallbackBlock {
  void call();
}
