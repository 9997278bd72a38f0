package gimap;

import com.sun.mail.gimap.protocol.GmailProtocol;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.ListInfo;

import imap.CCIMAPStore;

import java.io.IOException;

import javax.mail.Session;
import javax.mail.URLName;

/**
 * The store for Gmail's IMAP ("gimap", always over SSL): a CCIMAPStore that talks JavaMail's Gmail
 * protocol, so messages can fetch Gmail's message id, thread id and labels.
 */
public class GmailStore extends CCIMAPStore {

    public GmailStore(Session session, URLName url) {
        this(session, url, "gimap");
    }

    protected GmailStore(Session session, URLName url, String name) {
        super(session, url, name, true);
    }

    @Override
    protected IMAPProtocol newIMAPProtocol(String host, int port) throws IOException, ProtocolException {
        return new GmailProtocol(name, host, port, session.getProperties(), isSSL, logger);
    }

    @Override
    public IMAPFolder newIMAPFolder(ListInfo li) {
        return new GmailFolder(li, this);
    }

    @Override
    protected IMAPFolder newIMAPFolder(String fullName, char separator) {
        return new GmailFolder(fullName, separator, this, null);
    }

    @Override
    protected IMAPFolder newIMAPFolder(String fullName, char separator, Boolean isNamespace) {
        return new GmailFolder(fullName, separator, this, isNamespace);
    }
}
