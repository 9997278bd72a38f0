/*
 * Wraps a single mailbox string in a public field.
 */
package io.dallelin.android.objects;

public class CCMailboxString {
    public String mailbox;

    public CCMailboxString(String mailbox)
    {
        this.mailbox = mailbox;
    }
}
