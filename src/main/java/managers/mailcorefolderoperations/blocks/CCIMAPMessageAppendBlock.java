/*
 * Callback that receives an Exception and the uid of an appended message; the sent-message check
 * treats -1 as failure.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCIMAPMessageAppendBlock {
    void call(Exception error, long uid);
}
