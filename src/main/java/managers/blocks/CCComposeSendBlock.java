/*
 * No-argument callback for a compose send event; carries no data.
 */
package managers.blocks;

public interface CCComposeSendBlock {
  public abstract void call();
}
