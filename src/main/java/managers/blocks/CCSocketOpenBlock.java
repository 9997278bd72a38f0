/*
 * No-argument callback run when a socket opens.
 */
package managers.blocks;

public interface CCSocketOpenBlock {
  abstract public void call();
}
