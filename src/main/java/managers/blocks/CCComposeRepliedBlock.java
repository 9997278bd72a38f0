/*
 * No-argument callback for a compose reply event; carries no data.
 */
package managers.blocks;

public interface CCComposeRepliedBlock {
  public abstract void call();
}
