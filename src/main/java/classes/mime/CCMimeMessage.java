package classes.mime;

import classes.CCMimeHelper;

import gimap.GmailMessage;

import imap.CCIMAPMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

//Object for Message Rappresentation

public class CCMimeMessage implements Serializable {

    // for Java Serializable
    private static final long serialVersionUID = 7338216729018638812L;

    // header name used to communicate the ID for the other implementations
    public static final String OBJECT_ID_HEADER = "X-Canary-Object-ID";

    // header name used to communicate the object key
    public static final String OBJECT_KEY_HEADER = "X-Canary-Object-Key";

    // standard list unsubscribe header name
    public static final String OBJECT_LIST_UNSUBSCRIBE = "List-Unsubscribe";

    // header name used to communicate the verification link
    public static final String OBJECT_VERIFICATION_LINK = "X-Canary-Verification-Link";

    // header name used to communicate the Thread (metadata) ID for the other implementations
    public static final String OBJECT_THREAD_ID_HEADER = "X-Canary-Thread-ID";

    /// private variable properties

    private String session; // session ID

    // String containing the message ID of the email
    private String messageID;

    // ArrayList of Address objects containing the email sender's info
    private ArrayList<Address> from;

    // ArrayList of Address objects containing the email recipients' information
    private ArrayList<Address> to;

    // ArrayList of Address objects containing the information of CC recipients of the email
    private ArrayList<Address> cc;

    // ArrayList of Address objects containing the information of BCC recipients of the email
    private ArrayList<Address> bcc;

    // ArrayList of Address objects containing the email's reply to
    private ArrayList<Address> replyTo;

    // Date of sending email
    private Date sentDate;

    // Date on which the email was received
    private Date receivedDate;

    // Subject of the email
    private String subject;

    // ArrayList of IDs contained in the email of references headers
    private ArrayList<String> references;

    // ArrayList of IDs contained in inReplyTo's email header
    private ArrayList<String> inReplyTo;

    // ArrayList of hashed IDs from the references email header
    private ArrayList<String> hashedReferences;

    // ArrayList of hashed IDs from the inReplyTo email header
    private ArrayList<String> hashedInReplyTo;

    // ArrayList of IDs contained in Unsubscribe email header
    private ArrayList<String> unsubscribe;

    // App-specific header. Contains the object ID
    private String objectId;

    // App-specific header. Contains the object key
    private String objectKey;

    // App-specific header. Contains the thread ID
    private String threadId;

    // YES if the email is encrypted
    private boolean isEncrypted;

    // size of the object
    private int size;

    // the main part (content)
    private CCMimePart mainPart;

    // information regarding the presence of at least one inline openPGP block
    private transient Boolean inlinePGPBlockCache;

    // raw 822 data
    private byte[] rfc822data;

    // YES if the email is signed
    private boolean isSigned;

    // number of possible attachments
    private int numAttachments;

    /// public methods

    public CCMimeMessage(MimeMessage mimeMessage, String session) {
        // Reads every header once here; the getters return these stored values and lists
        // themselves, so a caller changing a returned list changes this message.
        super();
        this.session = session;
        this.messageID = CCMimeHelper.getMessageID(mimeMessage);
        this.from = CCMimeHelper.getFrom(mimeMessage);
        this.to = CCMimeHelper.getRecipients(mimeMessage, Message.RecipientType.TO);
        this.cc = CCMimeHelper.getRecipients(mimeMessage, Message.RecipientType.CC);
        this.bcc = CCMimeHelper.getRecipients(mimeMessage, Message.RecipientType.BCC);
        this.replyTo = CCMimeHelper.getReplyTo(mimeMessage);
        this.sentDate = CCMimeHelper.getSentDate(mimeMessage);
        this.receivedDate = CCMimeHelper.getReceivedDate(mimeMessage);
        this.subject = CCMimeHelper.getSubject(mimeMessage);
        this.references = CCMimeHelper.getReferences(mimeMessage);
        this.inReplyTo = CCMimeHelper.getInReplyTo(mimeMessage);
        this.hashedReferences = CCMimeHelper.getHashedIds(mimeMessage, "References", session);
        this.hashedInReplyTo = CCMimeHelper.getHashedIds(mimeMessage, "In-Reply-To", session);
        this.unsubscribe = CCMimeHelper.getUnsubscribe(mimeMessage);
        this.objectId = CCMimeHelper.extraHeaderValueForName(mimeMessage, OBJECT_ID_HEADER);
        this.objectKey = CCMimeHelper.extraHeaderValueForName(mimeMessage, OBJECT_KEY_HEADER);
        this.threadId = CCMimeHelper.extraHeaderValueForName(mimeMessage, OBJECT_THREAD_ID_HEADER);
        // Defaults to false and stays false without a main part; only the main-part checks below
        // can set it.
        this.isEncrypted = false;
        this.size = CCMimeHelper.getSize(mimeMessage);
        // Both IMAP message kinds supply their own main part; any other MimeMessage is parsed by
        // CCMimePart.newPart.
        if (mimeMessage instanceof CCIMAPMessage || mimeMessage instanceof GmailMessage) {
            this.mainPart = ((CCIMAPMessage)mimeMessage).getMainPart();
        }
        else {
            this.mainPart = CCMimePart.newPart(mimeMessage);
        }
        // Without a main part, mainPart stays null and numAttachments stays 0, and the attachment
        // getters return empty lists.
        if (this.mainPart != null) {
            // Part ids are ensured from an empty root id before the part queries below run.
            CCMimePart.ensurePartIdForPart(this.mainPart, "");
            // Counts as encrypted when any part has type application/pgp-encrypted or a pgp
            // extension.
            this.isEncrypted = (this.mainPart.hasPartForMimeType("application/pgp-encrypted") || this.mainPart
                    .hasPartForExtension("pgp"));
            this.numAttachments = this.mainPart.numAttachments();
        }
    }

    /**
     * Builds a new empty list on each call when there is no main part, so callers may modify the
     * result.
     */
    public ArrayList<CCMimePart> getAttachments() {
        if (this.mainPart != null) {
            return this.mainPart.getAttachments();
        }
        else {
            return new ArrayList<>();
        }
    }

    public synchronized ArrayList<Address> getBcc() {
        return this.bcc;
    }

    public synchronized ArrayList<Address> getCc() {
        return this.cc;
    }

    public synchronized ArrayList<Address> getFrom() {
        return this.from;
    }

    public synchronized ArrayList<String> getHashedInReplyTo() {
        return this.hashedInReplyTo;
    }

    public synchronized ArrayList<String> getHashedReferences() {
        return this.hashedReferences;
    }

    public synchronized ArrayList<String> getInReplyTo() {
        return this.inReplyTo;
    }

    /**
     * Get all the inline attachments
     */
    public ArrayList<CCMimePart> getInlineAttachments() {
        if (this.mainPart != null) {
            return this.mainPart.getInlineAttachments();
        }
        else {
            return new ArrayList<CCMimePart>();
        }
    }

    public synchronized String getMessageID() {
        return this.messageID;
    }

    public synchronized int getNumAttachments() {
        return this.numAttachments;
    }

    public synchronized String getObjectId() {
        return this.objectId;
    }

    // getter of objectKey
    public String getObjectKey() {
        return this.objectKey;
    }

    // return the padded messageID ( with < and > )
    public synchronized String getPaddedMessageID() {
        String mid = getMessageID();
        if (mid != null) {
            if (!mid.startsWith("<") && !mid.endsWith(">")) {
                mid = "<" + mid + ">";
            }
        }
        return mid;
    }

    public synchronized Date getReceivedDate() {
        return this.receivedDate;
    }

    public synchronized ArrayList<String> getReferences() {
        return this.references;
    }

    public synchronized ArrayList<Address> getReplyTo() {
        return this.replyTo;
    }

    /**
     * Returns the stored array itself; null until setRfc822data is called.
     */
    public synchronized byte[] getRfc822data() {
        return this.rfc822data;
    }

    public synchronized Date getSentDate() {
        return this.sentDate;
    }

    public synchronized String getSession() {
        return this.session;
    }

    public synchronized int getSize() {
        return this.size;
    }

    public synchronized String getSubject() {
        return this.subject;
    }

    public String getThreadId() {
        return this.threadId;
    }

    public synchronized ArrayList<Address> getTo() {
        return this.to;
    }

    public synchronized ArrayList<String> getUnsubscribe() {
        return this.unsubscribe;
    }

    //returns true if this message has at least one inline openPGP block
    public synchronized boolean hasInlinePGPBlock() {
        if (this.inlinePGPBlockCache == null) {
            if (this.rfc822data != null) {
                MimeMessage mimeMessage = CCMimeHelper.readMimeMessage(this.rfc822data);
                this.inlinePGPBlockCache = CCMimeHelper.checkForInlinePGPBlock(mimeMessage);
            } else {
                this.inlinePGPBlockCache = false;
            }
        }
        return this.inlinePGPBlockCache;
    }

    public synchronized boolean hasMainPart() {
        return (this.mainPart != null);
    }

    public synchronized boolean isEncrypted() {
        return this.isEncrypted;
    }

    /**
     * Clearing the cache makes the next hasInlinePGPBlock read the new bytes. The array reference
     * is stored as given.
     */
    public synchronized void setRfc822data(byte[] rfc822data) {
        this.rfc822data = rfc822data;
        this.inlinePGPBlockCache = null;
    }
}
