/*
 * Specializes the JavaMail IMAP folder so that the message objects it builds for each message
 * number are CCIMAPMessage instances rather than plain IMAPMessage ones.
 */
package imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.ListInfo;

public class CCIMAPFolder extends IMAPFolder  {

    // protected constructors
    protected CCIMAPFolder(ListInfo li, IMAPStore store) {
        super(li, store);
    }

    protected CCIMAPFolder(String fullName, char separator, IMAPStore store, Boolean isNamespace) {
        super(fullName, separator, store, isNamespace);
    }

    /**
     * Factory hook the base folder calls whenever it needs a message object for a given number.
     */
    protected IMAPMessage newIMAPMessage(int msgnum) {
        return new CCIMAPMessage(this, msgnum);
    }

}
