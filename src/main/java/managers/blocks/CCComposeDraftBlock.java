/*
 * No-argument callback signalling a compose draft event; carries no data.
 */
package managers.blocks;

public interface CCComposeDraftBlock {
  public abstract void call();
}
