/*
 * Callback reporting as a boolean whether purging files succeeded.
 */
package managers.blocks;

public interface CCPurgeFilesSuccessBlock {
  public abstract void call (boolean success);
}
