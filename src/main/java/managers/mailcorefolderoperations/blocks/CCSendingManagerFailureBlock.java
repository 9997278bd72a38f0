/*
 * Callback for a sending failure that receives whether to show the error.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCSendingManagerFailureBlock
{
    void call(boolean showError);
}
