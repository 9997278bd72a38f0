/*
 * Caches parsed messages and stripped raw EML bytes in two named key-value stores. Messages go to
 * "emls" as FST-serialized maps; byte arrays go to "emls2". Each store has its own size estimator
 * and byte budget. A single lazily built instance is reached through kEML and trims both stores
 * when memory events arrive. message() finds or creates a cached message under a hash of its
 * message ID and folder path. saveEml and savePartialEmlIfNeeded strip attachments, store the
 * smaller EML, then pass it to the classifier. cleanup leaves both stores null, so initializeDBs
 * must run before the cache is used again, as purge does.
 */
package caches;

import classes.CCMimeHelper;
import classes.mime.CCMimeMessage;

import databases.KeyValueDB;

import imap.CCIMAPMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.MimeMessage;

import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreVadeSecureManager;

import objects.CCKey;
import objects.CCMessage;

import serializers.LambdaSerializer;

import shared.CCLog;
import shared.CCRealm;
import shared.impls.CCMemoryManagerImplementation;

public class CanaryCoreEMLCache {
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes. This is the cache budget for the message store; the EML
     * store gets half of that.
     */
    static final long kMessagesCacheBytes = 32 * 1024 * 1024;
    static final long kEMLsCacheBytes = 16 * 1024 * 1024;

    public KeyValueDB msgs;
    public KeyValueDB emls;
    public boolean isCorrupted;
    private static volatile CanaryCoreEMLCache mInstance;


    private CanaryCoreEMLCache() {
        initializeDBs();
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    /**
     * Rough in-memory cost used by both stores. A byte array counts its length, and any other
     * non-message object counts a flat 1024. A message counts 2048 plus the lengths of its raw
     * RFC822 data and each byte field, with null fields adding zero. Example: 10,000 raw bytes
     * plus 3,000 HTML bytes, everything else null, gives 2048 + 10000 + 3000 = 15,048.
     */
    static long estimatedSize(Object obj) {
        if (obj instanceof byte[]) {
            byte[] buf = (byte[]) obj;
            return buf.length;
        }
        if (! (obj instanceof CCMessage)) {
            return 1024;
        }
        CCMessage msg = (CCMessage) obj;
        long baseSize = 2048;
        CCMimeMessage mime = msg.getUnderlyingMessage();
        if (mime != null) {
            baseSize += length(mime.getRfc822data());
        }
        baseSize += length(msg.htmlData);
        baseSize += length(msg.encryptedData);
        baseSize += length(msg.encryptedPartialData);
        baseSize += length(msg.signedMessage);
        baseSize += length(msg.signedMessageSignature);
        baseSize += length(msg.signedData);
        baseSize += length(msg.signature);
        baseSize += length(msg.decryptedData);
        baseSize += length(msg.linkEncryptedData);
        return baseSize;
    }

    /**
     * Double-checked locking. The volatile field makes sure a thread that skips the lock still
     * sees a fully constructed instance.
     */
    private static CanaryCoreEMLCache getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreEMLCache.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreEMLCache();
                }
            }
        }
        return mInstance;
    }


    private void initializeDBs() {
        // Messages are written as their serializable dictionary in FST map form. They are read
        // back by passing the decoded map to the CCMessage map constructor.
        msgs = KeyValueDB.dbWithName("emls", new LambdaSerializer(object -> {
            CCMessage m = (CCMessage)object;
            return LambdaSerializer.serializeFSTMap(m.serializableDict());
        }, object -> {
            ConcurrentHashMap c = LambdaSerializer.deserializeFSTMap(object);
            CCMessage m = new CCMessage(c);
            return m;
        }), CanaryCoreEMLCache::estimatedSize, kMessagesCacheBytes);

        // No serializer is given here. Within this class the store only ever receives byte arrays,
        // from saveEml and savePartialEmlIfNeeded.
        emls = KeyValueDB.dbWithName("emls2", null, CanaryCoreEMLCache::estimatedSize, kEMLsCacheBytes);

        // The |= keeps a corruption flag raised by an earlier initialisation until cleanup clears
        // it. Only the message store's flag is checked.
        isCorrupted |= msgs.isCorrupted;
    }


    public static synchronized CanaryCoreEMLCache kEML() {
        return getInstance();
    }

    private static long length(byte[] buffer) {
        if (buffer != null) {
            return buffer.length;
        }
        return 0;
    }

    private void validateMessage(CCMessage msg) {
        if (msg == null) {
            return;
        }
        if (! (msg instanceof CCMessage)) {
            CCLog.e("EML", "Got message of invalid type");
            return;
        }
    }

    /**
     * Wipes and closes both stores, then nulls them. Every method that touches msgs or emls will
     * fail until initializeDBs runs again.
     */
    public void cleanup() {
        isCorrupted = false;

        msgs.wipe();
        msgs.close();
        msgs = null;


        emls.wipe();
        emls.close();
        emls = null;
    }

    public void deleteMessage(String mid) {
        if (mid == null) {
            return;
        }
        msgs.delObject(mid);
    }

    /**
     * Loads a message for every realm key of type 3. A key with no cached message adds a null
     * entry, unlike messagesForPath.
     */
    public ArrayList<CCMessage> drafts() {
        List<CCKey> keys = (List<CCKey>) CCRealm.kRealm().keysForType(3);
        ArrayList<CCMessage> ret = new ArrayList<>();
        for (CCKey obj : keys) {
            CCMessage msg = messageForMid(obj.mid);
            ret.add(msg);
        }
        return ret;
    }

    /**
     * Returns "" when the message, its MIME wrapper or its raw data is missing. Bytes are decoded
     * with the platform default charset.
     */
    public String emlForMessageID(String messageID) {
        CCMessage msg = messageForMid(messageID);
        if (msg == null) {
            return "";
        }
        if (msg.getUnderlyingMessage() == null) {
            return "";
        }
        if (msg.getUnderlyingMessage().getRfc822data() == null) {
            return "";
        }
        String data = new String(msg.getUnderlyingMessage().getRfc822data());
        return data;
    }

    /**
     * Reads the attachment-stripped copy from the EML store; returns null when nothing has been
     * saved for the mid.
     */
    public byte[] emlForMid(String mid) {
        byte[] data = (byte[]) emls.getObject(mid);
        return data;
    }

    /**
     * The same percentage goes to both stores, so each trims its own cache by that share.
     */
    public void freeCache(double percentage) {
        msgs.freeCache(percentage);
        emls.freeCache(percentage);
    }

    /**
     * Key example: message ID "<a@b>" in path "INBOX" is hashed from "<a@b>_INBOX". For a cached
     * message, needsData reloads the full data and saves it. Otherwise the MIME wrapper is
     * replaced only when the cached one lacks a main part and the source is an IMAP message. A new
     * message stores raw data only when needsData is true. htmlData and accountID are used only
     * when creating.
     */
    public CCMessage message(MimeMessage underlyingMessage, byte[] htmlData, String path,
                             String accountID, boolean needsData) {
        CCMimeMessage mime = new CCMimeMessage(underlyingMessage, path);
        String key = CanaryCoreRelationsManager.MID_HASH(mime.getMessageID() + "_" + path);
        CCMessage msg = messageForMid(key);
        if (msg != null) {
            if (needsData) {
                byte[] eml = CCMimeHelper.getData(underlyingMessage);
                mime.setRfc822data(eml);
                msg.setUnderlyingMessage(mime);
                saveMessage(msg, key);
            } else {
                if ((! msg.getUnderlyingMessage().hasMainPart()) &&
                    (underlyingMessage instanceof CCIMAPMessage)) {
                        msg.setUnderlyingMessage(mime);
                        saveMessage(msg, key);
                    }
            }
            return msg;
        }
        if (needsData) {
            byte[] eml = CCMimeHelper.getData(underlyingMessage);
            mime.setRfc822data(eml);
        }
        msg = new CCMessage(mime, htmlData, path, accountID);
        saveMessage(msg, key);
        return msg;
    }

    public CCMessage messageForMid(String mid) {
        if (mid == null) {
            return null;
        }
        CCMessage msg = (CCMessage) msgs.getObject(mid);
        validateMessage(msg);
        return msg;
    }

    /**
     * Unlike drafts, this skips keys whose message is not in the cache.
     */
    public ArrayList<CCMessage> messagesForPath(String path) {
        List<CCKey> keys = (List<CCKey>) CCRealm.kRealm().keysForFolder(path);
        ArrayList<CCMessage> ret = new ArrayList<>();
        for (CCKey obj : keys) {
            CCMessage msg = messageForMid(obj.mid);
            if (msg != null) {
                ret.add(msg);
            }
        }
        return ret;
    }

    public void purge() {
        cleanup();
        initializeDBs();
    }

    /**
     * Null or empty input is ignored. The EML is parsed, attachments and inline attachments are
     * removed, and the smaller bytes are stored under mid before classification. Example: a
     * 500,000-byte EML cut to 20,000 logs 480000. A failure while parsing or stripping is only
     * logged and stores nothing.
     */
    public void saveEml(byte[] data, String mid) {
        if (data == null || mid == null) {
            return;
        }
        if (data.length == 0) {
            return;
        }
        try {
            long originalSize = data.length;
            MimeMessage message = CCMimeHelper.readMimeMessage(data);
            CCMimeHelper.removeAttachmentFromMessage(message);
            CCMimeHelper.removeInlineAttachmentFromMessage(message);
            byte[] rfcData = CCMimeHelper.getData(message);
            long removedSize = originalSize - rfcData.length;
            CCLog.d("[Vade]", "Removed " + removedSize + "bytes from EML");
            emls.setObject(mid, rfcData);
            CanaryCoreVadeSecureManager.kVadeSecure().classifyMid(mid, rfcData);
        } catch (Exception ex) {
            CCLog.e("EML", "Failed to save EML: " + ex.getMessage());
        }
    }

    public void saveMessage(CCMessage msg, String key) {
        if (msg == null || key == null) {
            return;
        }
        if (! (msg instanceof CCMessage)) {
            CCLog.e("EML", "Trying to save an invalid object");
            return;
        }
        msgs.setObject(key, msg);
    }

    /**
     * Each message is keyed by its own uniqueMessageId, so the list must not contain null
     * elements.
     */
    public void saveMessages(ArrayList<CCMessage> messages) {
        if (messages == null) {
            return;
        }
        for (CCMessage message : messages) {
            saveMessage(message, message.uniqueMessageId());
        }
    }

    /**
     * Runs only when no stripped EML exists yet for mid. The given HTML body is put into the
     * parsed message before attachments are stripped, so the stored and classified copy carries
     * that body. Any exception is logged and nothing is stored.
     */
    public void savePartialEmlIfNeeded(CCMessage msg, String htmlBody, String mid) {
        if (msg == null || htmlBody == null || mid == null) {
            return;
        }
        if (htmlBody.isEmpty()) {
            return;
        }

        byte[] payload = emlForMid(mid);
        if (payload != null) {
            return;
        }

        try {
            byte[] data = msg.getUnderlyingMessage().getRfc822data();
            MimeMessage message = CCMimeHelper.readMimeMessage(data);
            CCMimeHelper.setHtmlInMimeMessage(message, htmlBody);
            CCMimeHelper.removeAttachmentFromMessage(message);
            CCMimeHelper.removeInlineAttachmentFromMessage(message);
            byte[] value = CCMimeHelper.getData(message);
            emls.setObject(mid, value);
            CanaryCoreVadeSecureManager.kVadeSecure().classifyMid(mid, value);
        } catch (Exception ex) {
            CCLog.e("EML", "Failed to save EML: " + ex.getMessage());
        }
    }
}
