/*
 * Wraps one parsed mail message together with its cached, gzip-compressed rendered HTML, its
 * summary text, PGP and link-encryption data, and its persistence flags. An instance is built
 * either from a freshly parsed message or from a disk-cache dictionary. serializableDict writes
 * the same short keys that the Map constructor reads back. Both constructors go through init,
 * which creates msgLock and derives mid, so every locked method depends on init having run first.
 * The HTML, summary and message fields are guarded by msgLock, while isPersistent is guarded by
 * synchronizing on the instance.
 */
package objects;

import caches.CanaryCoreAttachmentCache;

import classes.CCMimeHelper;
import classes.mime.CCMimeMessage;
import classes.mime.CCMimePart;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreParsingManager;
import managers.CanaryCoreRelationsManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.render.CCRenderDelegate;

import org.json.JSONObject;

import serializers.LambdaSerializer;

import shared.CCLinkMetadata;
import shared.CCLog;

public class CCMessage {

    /**
     * The parsed message that most accessors delegate to; those accessors read it directly and do
     * not check it for null.
     */
    private CCMimeMessage underlyingMessage;
    CCRenderDelegate delegate;
    public Set folders;
    public String session;
    /**
     * Hashed identifier computed in init from the message ID and the session; it is also used as
     * the key for attachment caching and link-metadata lookups.
     */
    public String mid;
    public boolean isProcessed;

    public String linkDecryptedKey;
    public MimeMessage linkDecryptedMessage;
    public MimeMessage linkUnauthorizedMessage;

    public ArrayList decryptedAtts;
    public MimeMessage decryptedMessage;
    public MimeMessage decodedMessage;
    /**
     * Purified HTML stored gzip-compressed by setHtmlString; fullHtmlRepresentation decompresses
     * it on each call.
     */
    public byte[] htmlData;
    public String simpleRepresentation;
    public String fullSimpleRepr;
    public byte[] decryptedData;

    /**
     * Set by setHtmlString and setSimpleRepresentation whenever cached render data changes.
     */
    public boolean isDirty;
    public boolean isPersistent;
    public Flags flags;

    public byte[] encryptedData;
    public byte[] encryptedPartialData;
    public ConcurrentHashMap<String,MimeBodyPart> encryptedAtts;
    public ArrayList encryptedLinksAtts;
    public byte[] signedMessage;
    public byte[] linkEncryptedData;
    public byte[] signedMessageSignature;
    public byte[] signedData;
    public byte[] signature;
    public String linkSavedObjectId;
    public String linkSavedObjectKey;
    public String linkSavedThreadId;
    private boolean isSecureMail;
    public int mrRetainCount;
    /**
     * Created only in init, so any method that locks would fail on an instance whose init has not
     * run.
     */
    private Lock msgLock;
    public boolean isRenderValid, isGeneratingRender, isRenderSigned;

    /**
     * Encodes the text as UTF-8 and gzips it in memory; closing the gzip stream before toByteArray
     * is what flushes the trailer, so the bytes are complete.
     */
    public static byte[] compress(String text) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(os);
        gzip.write(text.getBytes(StandardCharsets.UTF_8));
        gzip.close();
        byte[] compressed = os.toByteArray();
        return compressed;
    }

    /**
     * Reverses compress by reading the gunzipped UTF-8 text line by line; an IOException is
     * rethrown unchecked, which callers such as fullHtmlRepresentation catch.
     */
    public static String decompress(byte[] compressed) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
             GZIPInputStream gis = new GZIPInputStream(bis);
             InputStreamReader isr = new InputStreamReader(gis, StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(isr)) {
            final StringBuilder outStr = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                outStr.append(line);
            }
            return outStr.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public CCMessage(CCMimeMessage message, byte[] data, String session, String simpleRepr) {

        init(message, data, session, simpleRepr);

    }

    // Restores a message from its serialized dictionary
    public CCMessage(Map diskCacheDict) {
        // Keys match those written by serializableDict: "md" is the natively serialized message
        // and "html" is the compressed render.
        byte[] messageData = (byte[]) diskCacheDict.get("md");
        byte[] renderedHTML = (byte[]) diskCacheDict.get("html");
        // Optional [save if present]
        byte[] encryptedData = (byte[]) diskCacheDict.get("ed");
        byte[] encryptedPartialData = (byte[]) diskCacheDict.get("epd");
        byte[] encryptedAtts = (byte[]) diskCacheDict.get("ea");
        byte[] signedMessage = (byte[]) diskCacheDict.get("pgpsm");
        byte[] signedMessageSignature = (byte[]) diskCacheDict.get("pgpsms");
        byte[] signedData = (byte[]) diskCacheDict.get("pgpsd");
        byte[] signature = (byte[]) diskCacheDict.get("pgpsig");
        String session = (String) diskCacheDict.get("ss");
        String simpleRepresentation = (String) diskCacheDict.get("sum");
        String linkObjectId = (String) diskCacheDict.get("loi");
        String linkObjectKey = (String) diskCacheDict.get("lok");
        String linkThreadId = (String) diskCacheDict.get("lot");
        boolean secureMail = false;
        // A missing "ism" entry leaves secureMail false rather than unboxing a null.
        if (diskCacheDict.get("ism") != null)
            secureMail = (Boolean) diskCacheDict.get("ism");
        byte[] linkEncryptedData = (byte[]) diskCacheDict.get("led");
        byte[] encryptedLinksAtts = (byte[]) diskCacheDict.get("ela");
        // The message is rebuilt before init because init needs it to compute mid.
        this.underlyingMessage = null;
        if (messageData != null)
            this.underlyingMessage = (CCMimeMessage) LambdaSerializer.deserializeNatively(messageData);
        init(this.underlyingMessage, renderedHTML, session, simpleRepresentation);
        // A restored message came from disk, so it starts out marked persistent.
        this.isPersistent = true;
        this.encryptedData = encryptedData;
        this.encryptedPartialData = encryptedPartialData;
        this.signedMessage = signedMessage;
        this.linkEncryptedData = linkEncryptedData;
        this.signedMessageSignature = signedMessageSignature;
        this.signedData = signedData;
        this.signature = signature;
        this.linkSavedObjectId = linkObjectId;
        this.linkSavedObjectKey = linkObjectKey;
        this.linkSavedThreadId = linkThreadId;
        this.isSecureMail = secureMail;
        if (encryptedAtts != null)
            this.encryptedAtts = deserializeAttMap(LambdaSerializer.deserializeFSTMap(encryptedAtts));
        if (encryptedLinksAtts != null)
            this.encryptedLinksAtts = CCNullSafety.stringToObject((ArrayList) LambdaSerializer.deserializeNatively(encryptedLinksAtts));

    }

    private String generatedUniqueIDWithUid(long uid, long modseq, String folder) {

        // Joins the three values with commas, for example uid 42, modseq 7 and folder "INBOX" give
        // "42,7,INBOX".
        return uid + "," + modseq + "," + folder;
    }

    public ArrayList attachments() {
        return this.underlyingMessage.getAttachments();
    }

    public List<Address> bcc() {
        return this.underlyingMessage.getBcc();
    }

    public List<Address> cc() {

        return this.underlyingMessage.getCc();
    }

    public void commitMessage() {

        CCFolderSynchronizationManager.kSync().persistMessage(this);

    }

    public int compare(CCMessage aMessage) {

        // Compares the other message's date against this one, so sorting with it puts newer
        // messages first.
        return aMessage.receivedDate().compareTo(this.receivedDate());

    }

    /**
     * Only logs whether the two JSON objects are equal and returns nothing.
     */
    public void compare(JSONObject first, JSONObject second) {
        if (first.equals(second)) {
            CCLog.d("success","Verified message");
        } else {
            CCLog.d("failed","Failed to verify message");
        }
    }

    /**
     * Parses each value as a MIME body part under the same key. Because the try surrounds the
     * whole loop, the first bad entry stops the parsing, and the entries parsed before it are
     * returned.
     */
    public ConcurrentHashMap<String,MimeBodyPart> deserializeAttMap(Map<String, byte[]> inputData){

        ConcurrentHashMap<String,MimeBodyPart> deserializedAtts=new ConcurrentHashMap<>();

        try {

            // Iterate through the Map
            for (String key : inputData.keySet()) {
                byte[] attachmentData = inputData.get(key);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(attachmentData);

                MimeBodyPart inlineAttachment = new MimeBodyPart(inputStream);
                deserializedAtts.put(key, inlineAttachment);
                inputStream.close();
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return deserializedAtts;
    }

    /**
     * Natively serializes the whole underlying message; underlyingMessageSize and serializableDict
     * both call this, so each call pays the full serialization cost.
     */
    public byte[] encodedMessageData() {
        return LambdaSerializer.serializeNatively(this.underlyingMessage);

    }

    public void ensureAttachments() {
        String messageId = this.uniqueMessageId();

        // X.500 handling is enforced only when the session maps to a known account that uses
        // Exchange; an unknown session leaves it false.
        boolean enforceX500 = false;
        CCSession acc = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);

        if (acc != null) {
            if (acc.useExchange) {
                enforceX500 = true;
            }
        }

        // Plain and inline parts of the raw message are cached as ordinary attachments under this
        // message's mid.
        for (CCMimePart part : getUnderlyingMessage().getAttachments()) {
            CanaryCoreAttachmentCache.kFiles().ensureAttachment(part, messageId, enforceX500);
        }

        for (CCMimePart part : getUnderlyingMessage().getInlineAttachments()) {
            CanaryCoreAttachmentCache.kFiles().ensureAttachment(part, messageId, enforceX500);
        }

        // Parts of the decrypted message go through the encrypted-attachment path instead.
        for (javax.mail.Part part : CCMimeHelper.getAttachments(decryptedMessage)) {
            CanaryCoreAttachmentCache.kFiles().ensureEncryptedAttachment(part, messageId, enforceX500);
        }

        for (javax.mail.Part part : CCMimeHelper.getInlineAttachments(decryptedMessage)) {
            CanaryCoreAttachmentCache.kFiles().ensureEncryptedAttachment(part, messageId, enforceX500);
        }
    }

    public String fullHtmlRepresentation() {

        // Returns null when nothing has been rendered, and also when decompression fails, because
        // the wrapped exception is caught here.
        if (this.htmlData != null) {
            msgLock.lock();
            try {
                return decompress(this.htmlData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                msgLock.unlock();
            }
        }

        return null;
    }

    public double getExpiry()
    {
        return this.linkMetadata().expiry();
    }

    public CCMimeMessage getUnderlyingMessage() {
        msgLock.lock();
        try {
            return this.underlyingMessage;
        } finally {
            msgLock.unlock();
        }
    }

    public boolean hasAttachments()
    {
        // Counts only regular attachments; inline attachments do not make this true.
        return (this.underlyingMessage.getAttachments().size() > 0);
    }

    public boolean hasPartForMimeType(String mimeType) {


        for (CCMimePart part : this.underlyingMessage.getAttachments()) {
            // Only the part's type is lowercased, so the argument must already be lowercase:
            // "application/PGP-signature" never matches.
            if (part.getMimeType().toLowerCase().equals(mimeType)) {
                return true;
            }
        }

        for (CCMimePart part : this.underlyingMessage.getInlineAttachments()) {
            if (part.getMimeType().toLowerCase().equals(mimeType)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasPartWithExtension(String extension) {

        for (CCMimePart part : this.underlyingMessage.getAttachments()) {
            // Extension matching is delegated to each part; both attachment lists are searched,
            // with regular attachments first.
            if (part.matchesExtension(extension)) {
                return true;
            }
        }

        for (CCMimePart part : this.underlyingMessage.getInlineAttachments()) {
            if (part.matchesExtension(extension)) {
                return true;
            }
        }

        return false;
    }

    public List<String> hashedInReplyTo() {
        return this.underlyingMessage.getHashedInReplyTo();
    }

    public List<String> hashedReferences() {
        return this.underlyingMessage.getHashedReferences();
    }

    public ArrayList htmlInlineAttachments() {

        return this.underlyingMessage.getInlineAttachments();
    }

    public List<String> inReplyTo() {
        return this.underlyingMessage.getInReplyTo();
    }

    public void init(CCMimeMessage message, byte[] htmlData, String session, String simpleRepr) {

        // The lock is created before anything else because setUnderlyingMessage below acquires it.
        msgLock = new ReentrantLock();

        this.htmlData = htmlData;
        this.simpleRepresentation = simpleRepr;
        this.folders = Collections.emptySet();
        this.session = session;
        this.decryptedAtts = new ArrayList();


        // The message must be non-null here. For example, message ID "<m1>" and session "s1" give
        // "<m1>_s1", which is then hashed into mid.
        String messageId = message.getMessageID() + "_" + session;

        this.mid = CanaryCoreRelationsManager.kRelations().hashForMid(messageId);
        this.mrRetainCount = 0;
        this.setUnderlyingMessage(message);


    }

    public boolean isCanaryCrypted() {

        // Only the presence of link-encrypted bytes decides this; the other encrypted fields are
        // not consulted.
        return linkEncryptedData != null;

    }

    public boolean isEncrypted() {
        // A PGP MIME type or a ".pgp" part is checked first; otherwise the body is scanned for an
        // inline PGP block.
        if (hasPartForMimeType("application/pgp-encrypted") || hasPartWithExtension("pgp")) {
            return true;
        } else {
            return this.underlyingMessage.hasInlinePGPBlock();
        }
    }

    public boolean isLinkOwner() {
        if (this.linkMetadata() != null) {
            // The link owner is compared with the session string exactly, so case differences
            // count.
            return this.linkMetadata().owner().equals(session);
        } else {
            return false;
        }
    }

    public boolean isLinkRevoked() {
        if (this.linkMetadata() != null) {
            return this.linkMetadata().deauthorized();
        } else {
            return false;
        }
    }

    public boolean isNewsletter() {

        return (this.underlyingMessage.getUnsubscribe().size() > 0);
    }

    public boolean isPersistent() {

        // Guarded by the instance monitor, the same one setIdPersistent uses, rather than by
        // msgLock.
        synchronized (this) {
            return this.isPersistent;
        }
    }

    public boolean isRendered() {
        msgLock.lock();
        try {
            // Non-null but empty HTML data is treated as not rendered.
            return this.htmlData != null && this.htmlData.length > 0;
        } finally {
            msgLock.unlock();
        }
    }

    public boolean isSecureMail() {
        // Either the saved flag or an object ID in the message headers makes the message count as
        // secure mail.
        return this.isSecureMail || this.underlyingMessage.getObjectId() != null;
    }

    public boolean isSelfSender() {
        msgLock.lock();
        try {
            // Uses the first From address and compares it with the session, ignoring case. This
            // assumes that the session holds an email address.
            InternetAddress senderObject = (InternetAddress) sender();
            if (senderObject == null)
                return false;
            String sender = senderObject.getAddress().toLowerCase();
            return sender.equals(session.toLowerCase());
        } finally {
            msgLock.unlock();
        }
    }

    public boolean isSigned() {
        return hasPartForMimeType("application/pgp-signature");
    }

    public CCLinkMetadata linkMetadata() {

        CCLinkMetadata retVal = CanaryCoreLinkManager.kLinks().getMetadataForMid(this.mid);

        return retVal;

    }

    public String linkObjectId() {

        String objId = this.linkSavedObjectId;

        // A saved object ID takes priority over one in the message headers; either value is
        // trimmed before it is returned.
        if (objId == null) {
            objId = this.underlyingMessage.getObjectId();
        }

        if (objId != null) {
            objId = objId.trim();
        }

        return objId;
    }

    public String linkObjectKey() {

        String objKey = this.linkSavedObjectKey;

        // Same precedence as linkObjectId: a saved key first, then the header value, then trimmed.
        if (objKey == null) {
            objKey = this.underlyingMessage.getObjectKey();
        }

        if (objKey != null) {
            objKey = objKey.trim();
        }
        return objKey;

    }

    public String linkThreadId() {

        String tid = this.linkSavedThreadId;

        // Same precedence for the thread ID: a saved value first, then the header value, then
        // trimmed.
        if (tid == null) {
            tid = this.underlyingMessage.getThreadId();
        }

        if (tid != null) {
            tid = tid.trim();
        }

        return tid;

    }

    public ArrayList linkTo() {
        return this.linkMetadata().to();
    }

    public ArrayList<Part> partsToRender(Part p) {

        ArrayList retVal = new ArrayList<Part>();
        try {
            retVal.add(p);

            if (p.isMimeType("multipart/*")) {
                System.out.println("This is a Multipart");
                System.out.println("---------------------------");
                Multipart mp = (Multipart) p.getContent();
                int count = mp.getCount();
                for (int i = 0; i < count; i++)
                    partsToRender(mp.getBodyPart(i));
            }


        } catch (Exception e) {

            e.printStackTrace();
        }
        return retVal;
    }

    public Date receivedDate() {

        return this.underlyingMessage.getReceivedDate();
    }

    public Date receivedDateOnSession() {

        return this.underlyingMessage.getReceivedDate();
    }

    public List<Address> recipients() {

        return this.underlyingMessage.getTo();
    }

    public ArrayList references() {

        return this.underlyingMessage.getReferences();
    }

    public List<Address> replyTo() {

        return this.underlyingMessage.getReplyTo();
    }

    public List<Part> requiredPartsForRendering() {
        msgLock.lock();
        try {
            List<Part> parts = new ArrayList<>();
            return parts;
        } finally {
            msgLock.unlock();
        }
    }

    public byte[] rfc822Data() {
        return this.underlyingMessage.getRfc822data();
    }

    public void save() {

        CCFolderSynchronizationManager.kSync().persistMessage(this);

    }

    public Address sender() {
        return (javax.mail.Address) CCNullSafety.getList(this.underlyingMessage.getFrom(), 0);
    }

    public java.util.Date sentDate() {
        return this.underlyingMessage.getSentDate();
    }

    public ConcurrentHashMap serializableDict() {

        ConcurrentHashMap dict = new ConcurrentHashMap();
        byte[] htmlData = null;
        byte[] encryptedData = null;
        //Optional attributes [set if found]
        ConcurrentHashMap<String,MimeBodyPart> encryptedAtts = this.encryptedAtts;

        // Attachments are written only when present, as an FST-serialized map of raw MIME bytes
        // per key.
        if (encryptedAtts != null && !encryptedAtts.isEmpty())
            CCNullSafety.putMap(dict,"ea", LambdaSerializer.serializeFSTMap(serializeAttMap(this.encryptedAtts)));
        if (this.encryptedLinksAtts != null && this.encryptedLinksAtts.size() > 0)
            CCNullSafety.putMap(dict,"ela", LambdaSerializer.serializeNatively(CCNullSafety.jsonObjToString(this.encryptedLinksAtts)));

        encryptedData = this.encryptedData;

        CCNullSafety.putMap(dict,"epd", this.encryptedPartialData);

        byte[] msgData = this.encodedMessageData();
        // When encrypted data exists, the rendered HTML is not stored at all; "html" is written
        // only for messages without encrypted data.
        if (encryptedData != null) {
            CCNullSafety.putMap(dict,"ed", encryptedData);
        } else {
            htmlData = this.htmlData;
            CCNullSafety.putMap(dict,"html", htmlData);
        }
        CCNullSafety.putMap(dict,"pgpsm", this.signedMessage);
        CCNullSafety.putMap(dict,"pgpsms", this.signedMessageSignature);
        CCNullSafety.putMap(dict,"pgpsd", this.signedData);
        CCNullSafety.putMap(dict,"pgpsig", this.signature);
        // "mid" is written but the Map constructor does not read it back; init recomputes mid from
        // the message and session.
        CCNullSafety.putMap(dict,"mid", this.mid);
        CCNullSafety.putMap(dict,"md", msgData);
        CCNullSafety.putMap(dict,"ss", session);
        CCNullSafety.putMap(dict,"sum", this.simpleRepresentation);

        CCNullSafety.putMap(dict,"led", this.linkEncryptedData);
        CCNullSafety.putMap(dict,"loi", this.linkSavedObjectId);
        CCNullSafety.putMap(dict,"lok", this.linkSavedObjectKey);
        CCNullSafety.putMap(dict,"lot", this.linkSavedThreadId);
        CCNullSafety.putMap(dict,"ism", this.isSecureMail);

        return dict;

    }

    /**
     * Writes each body part, headers and content, to bytes under the same key. As in
     * deserializeAttMap, one failure ends the loop and returns the entries done so far.
     */
    public ConcurrentHashMap<String, byte[]> serializeAttMap(Map<String, MimeBodyPart> inputData){

        ConcurrentHashMap<String, byte[]> serializedAtts = new ConcurrentHashMap<>();

        try {

            // Iterate through the Map
            for (String key : inputData.keySet()) {
                MimeBodyPart mimeBodyPart = inputData.get(key);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                mimeBodyPart.writeTo(outputStream);

                serializedAtts.put(key, outputStream.toByteArray());
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return serializedAtts;
    }

    public void setHtmlString(String str) {

        // Null or empty strings leave the existing render untouched.
        if (str != null && !str.equals("")) {
            // Purification runs before the lock is taken, so the lock covers only compression and
            // assignment.
            String outMsg = CanaryCoreParsingManager.purifyHTML(str);
            msgLock.lock();
            try {
                this.htmlData = compress(outMsg);
                this.isDirty = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                msgLock.unlock();
            }
        }

    }

    public void setIdPersistent(boolean isPersist) {

        synchronized (this) {
            this.isPersistent = isPersist;
            // Marking a message persistent also marks it processed; clearing persistence leaves
            // isProcessed as it was.
            if (isPersistent) {
                this.isProcessed = true;
            }
        }

    }

    public void setSimpleRepresentation(String simpleRepr) {
        msgLock.lock();
        try {
            this.simpleRepresentation = simpleRepr;
            this.isDirty = true;

        } finally {
            msgLock.unlock();
        }
    }

    public void setUnderlyingMessage(CCMimeMessage value) {
        msgLock.lock();
        try {
            this.underlyingMessage = value;
        } finally {
            msgLock.unlock();
        }

    }

    /**
     * Sums the summary strings, the compressed HTML and the serialized message length; any failure
     * makes the whole estimate 0.
     */
    public int sizeInMemory() {
        int size = 0;
        try {
            size += Memory.sizeOf(this.simpleRepresentation);
            size += Memory.sizeOf(this.fullSimpleRepr);
            size += Memory.sizeOf(this.htmlData);
            size += underlyingMessageSize();

        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }

        return size;
    }

    public String subject() {
        return this.underlyingMessage.getSubject();
    }

    public int underlyingMessageSize() {
        return this.encodedMessageData().length;
    }

    public String uniqueMessageId() {
        msgLock.lock();
        try {
            String retVal = this.mid;
            return retVal;
        } finally {
            msgLock.unlock();
        }
    }

    public List<String> unsubscribe() {

        return this.underlyingMessage.getUnsubscribe();
    }

    public void updateWithObjectId(String objectId, String objectKey, String objectTid, boolean isSecureMailStatus) {

        // objectId and objectKey must be non-null; an empty ID or key is ignored without changing
        // anything.
        if (objectId.length() == 0 || objectKey.length() == 0)
            return;
        // objectTid must be non-null too. When the ID, key and thread all equal the current
        // effective values, nothing is updated, including the secure-mail flag.
        if (objectId.equals(linkObjectId()) && objectKey.equals(linkObjectKey()) && objectTid.equals(linkThreadId()))
            return;
        this.isSecureMail = isSecureMailStatus;
        this.linkSavedObjectId = objectId;
        this.linkSavedObjectKey = objectKey;
        this.linkSavedThreadId = objectTid;

    }

}
