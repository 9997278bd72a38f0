/*
 * Wraps a single mailbox string in a public field, the same shape as CCMailboxString.
 */
package io.dallelin.android.objects;

public class CCPGPError {
    public String mailbox;

    public CCPGPError(String mailbox)
    {
        this.mailbox = mailbox;
    }
}
