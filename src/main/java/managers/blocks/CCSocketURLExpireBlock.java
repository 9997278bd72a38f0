/*
 * No-argument callback run when a socket URL expires.
 */
package managers.blocks;

public interface CCSocketURLExpireBlock {
  abstract public void call();
}
