/*
 * Callback that receives an Exception and the IMAP protocol Status that was fetched.
 */
package managers.mailcorefolderoperations.blocks;

import com.sun.mail.imap.protocol.Status;

public interface CCIMAPFetchStatusBlock {
    void call(Exception error, Status status);
}
