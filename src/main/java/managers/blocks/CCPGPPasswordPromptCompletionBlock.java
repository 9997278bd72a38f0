/*
 * Functional callback receiving the password entered at a PGP prompt.
 */
package managers.blocks;

@FunctionalInterface
public interface CCPGPPasswordPromptCompletionBlock {
  public abstract void call (String password);
}
