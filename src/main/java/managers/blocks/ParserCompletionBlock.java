/*
 * No-argument callback run when parsing completes.
 */
package managers.blocks;

public interface ParserCompletionBlock {
  public abstract void call ();
}
