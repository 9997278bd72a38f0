/*
 * Callback that receives only an Exception after a message delete.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCIMAPMessageDeleteBlock {
    void call(Exception error);
}
