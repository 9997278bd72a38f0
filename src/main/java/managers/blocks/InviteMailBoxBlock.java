/*
 * Functional callback reporting whether a mailbox invite succeeded.
 */
package managers.blocks;

@FunctionalInterface
public interface InviteMailBoxBlock {
  public abstract void call(boolean success);
}
