/*
 * Callback that receives a uid, a success flag and an Exception; the sent-message check passes 0
 * or -1 when it has no real uid.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCSentMessageCompletionBlock
{
    void call(long uid, boolean success, Exception err);
}
