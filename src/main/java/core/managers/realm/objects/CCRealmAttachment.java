/*
 * Persists a CCAttachment's metadata as a Realm row keyed by the attachment's uniqueKey() and
 * indexed by mid. realmObjectWithObject copies the attachment's fields through the setters, taking
 * size, key and sender from its methods rather than its fields. objectFromRealmObject rebuilds a
 * CCAttachment from the stored values and marks it persistent. saveOp and deleteOp share that
 * conversion and return a CCRealmOp that differs only in needsDelete. The public getters and
 * setters simply forward to the realmGet$/realmSet$ accessors.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmAttachmentRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.concurrent.atomic.AtomicBoolean;

import objects.attachments.CCAttachment;

public class CCRealmAttachment extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmAttachmentRealmProxyInterface {
    /**
     * Primary key, filled from CCAttachment.uniqueKey() rather than from uniqueID.
     */
    @PrimaryKey
    private String key;
    /**
     * Indexed for equality queries on mid.
     */
    @Index
    private String mid;
    /**
     * Filled from att.sender() on save.
     */
    private String sender;
    private String filename;
    private String mimeType;
    private boolean isInline;
    /**
     * Copied from att.uniqueID and kept separate from the key column.
     */
    private String uniqueID;
    private String contentId;
    private String partId;
    private String encoding;
    /**
     * Stored as an int taken from att.size() when saving.
     */
    private int size;
    private String savedName;

    /**
     * Proxy instances inject their Realm object context; plain instances created with new skip
     * this.
     */
    public CCRealmAttachment() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //region Getters

    public String getContentId() {
        return this.realmGet$contentId();
    }

    public String getEncoding() {
        return this.realmGet$encoding();
    }

    public String getFilename() {
        return this.realmGet$filename();
    }

    public String getKey() {
        return this.realmGet$key();
    }

    public String getMid() {
        return this.realmGet$mid();
    }

    public String getMimeType() {
        return this.realmGet$mimeType();
    }

    public String getPartId() {
        return this.realmGet$partId();
    }

    public String getSavedName() {
        return this.realmGet$savedName();
    }

    public String getSender() {
        return this.realmGet$sender();
    }

    public int getSize() {
        return this.realmGet$size();
    }

    public String getUniqueID() {
        return this.realmGet$uniqueID();
    }

    /**
     * Named isInline rather than getInline, but it reads the same isInline field.
     */
    public boolean isInline() {
        return this.realmGet$isInline();
    }

    //endregion

    //region Setters

    public void setContentId(String contentId) {
        this.realmSet$contentId(contentId);
    }

    public void setEncoding(String encoding) {
        this.realmSet$encoding(encoding);
    }

    public void setFilename(String filename) {
        this.realmSet$filename(filename);
    }

    public void setInline(boolean inline) {
        this.realmSet$isInline(inline);
    }

    public void setKey(String key) {
        this.realmSet$key(key);
    }

    public void setMid(String mid) {
        this.realmSet$mid(mid);
    }

    public void setMimeType(String mimeType) {
        this.realmSet$mimeType(mimeType);
    }

    public void setPartId(String partId) {
        this.realmSet$partId(partId);
    }

    public void setSavedName(String savedName) {
        this.realmSet$savedName(savedName);
    }

    public void setSender(String sender) {
        this.realmSet$sender(sender);
    }

    public void setSize(int size) {
        this.realmSet$size(size);
    }

    public void setUniqueID(String uniqueID) {
        this.realmSet$uniqueID(uniqueID);
    }

    //endregion

    //region RealmObjectProtocol

    public String pkKey() {
        return "key";
    }

    public String pkValue() {
        // Goes through getKey, which returns the same field as realmGet$key.
        return this.getKey();
    }

    /**
     * Converts the attachment and flags the op for deletion; saveOp differs only in setting the
     * flag to false.
     */
    public Object deleteOp(Object object) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(object);
        op.needsDelete = new AtomicBoolean(true);
        return op;
    }

    /**
     * The row is a fresh unmanaged object; nothing is written to Realm here.
     */
    public Object realmObjectWithObject(Object object) {
        CCAttachment att = (CCAttachment) object;

        CCRealmAttachment realmAttachment = new CCRealmAttachment();
        realmAttachment.setFilename(att.filename);
        realmAttachment.setMid(att.mid);
        realmAttachment.setMimeType(att.mimeType);
        realmAttachment.setInline(att.isInline);
        realmAttachment.setUniqueID(att.uniqueID);
        realmAttachment.setContentId(att.contentId);
        realmAttachment.setPartId(att.partId);
        realmAttachment.setEncoding(att.encoding);
        // size() is a method on CCAttachment, so the stored number is whatever it computes at save
        // time. On load, that number is written straight back into the size field.
        realmAttachment.setSize(att.size());
        realmAttachment.setSavedName(att.savedName);
        // The primary key comes from uniqueKey(), so two attachments with the same key map to the
        // same row.
        realmAttachment.setKey(att.uniqueKey());
        realmAttachment.setSender(att.sender());

        return realmAttachment;
    }

    public Object objectFromRealmObject(Object object) {
        CCRealmAttachment realmattachment = (CCRealmAttachment) object;

        // Builds the attachment with the no-argument constructor and assigns fields directly,
        // reversing the setter calls in realmObjectWithObject.
        CCAttachment att = new CCAttachment();
        att.filename = realmattachment.getFilename();
        att.mid = realmattachment.getMid();
        att.mimeType = realmattachment.getMimeType();
        att.isInline = realmattachment.isInline();
        att.uniqueID = realmattachment.getUniqueID();
        att.contentId = realmattachment.getContentId();
        att.partId = realmattachment.getPartId();
        att.encoding = realmattachment.getEncoding();
        att.size = realmattachment.getSize();
        att.savedName = realmattachment.getSavedName();
        // Marks the result as loaded from storage.
        att.isPersistent = true;
        // The stored primary key goes into att.key, so the rebuilt attachment carries the key it
        // was saved under.
        att.key = realmattachment.getKey();

        return att;
    }

    public Object saveOp(Object object) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(object);
        op.needsDelete = new AtomicBoolean(false);
        return op;
    }

    //endregion

    //region Realm getters and setters

    public String realmGet$contentId() {
        return contentId;
    }

    public String realmGet$encoding() {
        return encoding;
    }

    public String realmGet$filename() {
        return filename;
    }

    public boolean realmGet$isInline() {
        return isInline;
    }

    public String realmGet$key() {
        return key;
    }

    public String realmGet$mid() {
        return mid;
    }

    public String realmGet$mimeType() {
        return mimeType;
    }

    public String realmGet$partId() {
        return partId;
    }

    public String realmGet$savedName() {
        return savedName;
    }

    public String realmGet$sender() {
        return sender;
    }

    public int realmGet$size() {
        return size;
    }

    public String realmGet$uniqueID() {
        return uniqueID;
    }

    public void realmSet$contentId(String contentId) {
        this.contentId = contentId;
    }

    public void realmSet$encoding(String encoding) {
        this.encoding = encoding;
    }

    public void realmSet$filename(String filename) {
        this.filename = filename;
    }

    public void realmSet$isInline(boolean isInline) {
        this.isInline = isInline;
    }

    public void realmSet$key(String key) {
        this.key = key;
    }

    public void realmSet$mid(String mid) {
        this.mid = mid;
    }

    public void realmSet$mimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void realmSet$partId(String partId) {
        this.partId = partId;
    }

    public void realmSet$savedName(String savedName) {
        this.savedName = savedName;
    }

    public void realmSet$sender(String sender) {
        this.sender = sender;
    }

    public void realmSet$size(int size) {
        this.size = size;
    }

    public void realmSet$uniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }


    //endregion

}
