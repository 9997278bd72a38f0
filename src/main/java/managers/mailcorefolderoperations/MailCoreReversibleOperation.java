/*
 * Contract for an operation that reports whether it can be undone and performs the undo.
 */
package managers.mailcorefolderoperations;

public interface MailCoreReversibleOperation
{
    boolean canReverseOp();
    void reverseOp();

}
