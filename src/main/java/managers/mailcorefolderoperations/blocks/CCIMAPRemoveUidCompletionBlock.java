/*
 * Callback that receives only an Exception after a uid is removed.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCIMAPRemoveUidCompletionBlock {
    void call(Exception error);
}
