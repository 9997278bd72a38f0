package imap;

import classes.mime.CCMimePart;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Session;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class CCIMAPMessage extends IMAPMessage {

    // constructors
    protected CCIMAPMessage(Session session) {
        super(session);
    }

    public CCIMAPMessage(IMAPFolder folder, int msgnum) {
        super(folder, msgnum);
    }

    /**
     * Returns the cached set of Flags if one has been set, otherwise the flags of the message.
     *
     * @return the Flags of the message as a snapshot
     *
     * @throws MessagingException if a message level error occurs
     */
    public synchronized Flags getFlags() throws MessagingException {
        // Once setFlags has run, this returns the Flags object last passed to it instead of the
        // superclass flags.
        Flags flags = this.cachedFlags;

        if (flags == null) {
            return super.getFlags();
        } else {
            return flags;
        }
    }

    public Flags cachedFlags = null;
    public void ensureFlags(Flags flags) {
        this.cachedFlags = flags;
    }

    public synchronized void setFlags(Flags flag, boolean set) throws MessagingException {
        ensureFlags(flag);
        super.setFlags(flag, set);
    }

    public CCMimePart getMainPart() {
        // bs is filled lazily. getLineCount is called only to load the body structure into it, and
        // if that fails bs can still be null here.
        if (bs == null) {
            try {
                getLineCount();
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        }
        return CCMimePart.newPart(bs);
    }
}
