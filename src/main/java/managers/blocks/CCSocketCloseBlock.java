/*
 * No-argument callback run when a socket closes.
 */
package managers.blocks;

public interface CCSocketCloseBlock {
  abstract public void call();
}
