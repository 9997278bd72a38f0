/*
 * Functional callback reporting success and the mailbox a dynamic link resolved to.
 */
package managers.blocks;

@FunctionalInterface
public interface DynamicLinkMailBoxBlock {
  public abstract void call (boolean success, String mailbox);
}
