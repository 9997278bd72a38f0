/*
 * Specializes the JavaMail IMAP store so that every folder it creates, whether from a LIST
 * response or from a full name and separator, is a CCIMAPFolder. Those folders in turn produce
 * CCIMAPMessage objects, so the whole store hands out the custom message type.
 */
package imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.ListInfo;

import javax.mail.Session;
import javax.mail.URLName;

public class CCIMAPStore extends IMAPStore {

    // protected constructor
    protected CCIMAPStore(Session session, URLName url, String name, boolean isSSL) {
        super(session, url, name, isSSL);
    }

    public CCIMAPStore(Session session, URLName url) {
        super(session, url);
    }

    public IMAPFolder newIMAPFolder(ListInfo li) {
        return new CCIMAPFolder(li, this);
    }

    protected IMAPFolder newIMAPFolder(String fullName, char separator) {
        return new CCIMAPFolder(fullName, separator, this, null);
    }

    protected IMAPFolder newIMAPFolder(String fullName, char separator, Boolean isNamespace) {
        return new CCIMAPFolder(fullName, separator, this, isNamespace);
    }

}
