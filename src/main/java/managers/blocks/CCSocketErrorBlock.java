/*
 * No-argument callback run when a socket errors; no error detail is passed.
 */
package managers.blocks;

public interface CCSocketErrorBlock {
  abstract public void call();
}
