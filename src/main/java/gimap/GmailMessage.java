package gimap;

import com.sun.mail.gimap.protocol.GmailProtocol;
import com.sun.mail.imap.IMAPFolder;

import imap.CCIMAPMessage;

import javax.mail.MessagingException;

/**
 * A CCIMAPMessage from Gmail, with Gmail's own message id, thread id and labels. Each is fetched
 * on first use unless the fetch profile asked for it (see protocol.FetchProfileItem).
 */
public class GmailMessage extends CCIMAPMessage {

    protected GmailMessage(IMAPFolder folder, int msgnum) {
        super(folder, msgnum);
    }

    /**
     * -1 when the server sent none.
     */
    public long getMsgId() throws MessagingException {
        Long id = (Long) getItem(GmailProtocol.MSGID_ITEM);
        return id != null ? id : -1;
    }

    public long getThrId() throws MessagingException {
        Long id = (Long) getItem(GmailProtocol.THRID_ITEM);
        return id != null ? id : -1;
    }

    public String[] getLabels() throws MessagingException {
        String[] labels = (String[]) getItem(GmailProtocol.LABELS_ITEM);
        return labels != null ? labels.clone() : new String[0];
    }
}
