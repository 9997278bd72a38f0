/*
 * Callback that receives only an Exception once an expunge is done.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCIMAPExpungeBlock {
    void call(Exception error);

}
