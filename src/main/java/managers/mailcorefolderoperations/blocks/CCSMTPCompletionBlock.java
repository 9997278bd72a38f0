/*
 * Callback that receives only an Exception when an SMTP call completes.
 */
package managers.mailcorefolderoperations.blocks;

public interface CCSMTPCompletionBlock
{
    void call(Exception error);
}
