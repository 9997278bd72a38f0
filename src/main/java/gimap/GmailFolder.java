/*
 * Makes folders of a Gmail store create GmailMessage objects, so Gmail's message id, thread id and
 * labels can be read from them.
 */
package gimap;

import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.ListInfo;

import imap.CCIMAPFolder;

/**
 * A folder of a Gmail store, whose messages are GmailMessages.
 */
public class GmailFolder extends CCIMAPFolder {

    protected GmailFolder(ListInfo li, IMAPStore store) {
        super(li, store);
    }

    protected GmailFolder(String fullName, char separator, IMAPStore store, Boolean isNamespace) {
        super(fullName, separator, store, isNamespace);
    }

    @Override
    protected IMAPMessage newIMAPMessage(int msgnum) {
        // msgnum is the message's sequence number in this folder.
        return new GmailMessage(this, msgnum);
    }
}
