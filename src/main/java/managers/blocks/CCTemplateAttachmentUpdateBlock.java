/*
 * Callback reporting whether a template attachment update took place.
 */
package managers.blocks;

public interface CCTemplateAttachmentUpdateBlock {
  public abstract void call (boolean update);
}
