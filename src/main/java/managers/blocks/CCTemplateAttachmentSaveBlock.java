/*
 * Callback reporting whether saving a template attachment succeeded.
 */
package managers.blocks;

public interface CCTemplateAttachmentSaveBlock {
  public abstract void call (boolean success);
}
