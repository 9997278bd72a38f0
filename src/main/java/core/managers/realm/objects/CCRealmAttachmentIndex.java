/*
 * A plain Realm row describing an attachment by key, sender, recipient, filename and extension,
 * and each of those fields carries an index for equality queries. It has no primary key and does
 * not implement CCRealmObject, so it has no conversion or op methods. Callers fill its public
 * fields or realmSet$ accessors directly, and several rows may share the same key.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.core_managers_realm_objects_CCRealmAttachmentIndexRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CCRealmAttachmentIndex extends RealmObject
        implements core_managers_realm_objects_CCRealmAttachmentIndexRealmProxyInterface {


    /**
     * Not a primary key, so the same key value may appear in more than one row.
     */
    @Index
    public String key;                                                              //key fingerprint for the attachment
    @Index
    public String sender;                                                           //the sender of the attachment
    @Index
    public String recipient;                                                        //the recipient of the attachment
    @Index
    public String filename;                                                         //the filename of the attachment
    @Index
    public String extension;                                                        //the file extension of the attachment
    /**
     * Not indexed; the unit of this time value is set by whatever code writes it.
     */
    public double lastOpenTime;                                                     //the last open time of the attachment

    /**
     * Proxy instances inject their Realm object context; plain instances skip it.
     */
    public CCRealmAttachmentIndex() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //region Realm getters and setters

    public String realmGet$extension() {
        return extension;
    }

    public String realmGet$filename() {
        return filename;
    }

    public String realmGet$key() {
        return key;
    }

    public double realmGet$lastOpenTime() {
        return lastOpenTime;
    }

    public String realmGet$recipient() {
        return recipient;
    }

    public String realmGet$sender() {
        return sender;
    }

    public void realmSet$extension(String extension) {
        this.extension = extension;
    }

    public void realmSet$filename(String filename) {
        this.filename = filename;
    }

    public void realmSet$key(String key) {
        this.key = key;
    }

    public void realmSet$lastOpenTime(double lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }

    public void realmSet$recipient(String recipient) {
        this.recipient = recipient;
    }

    public void realmSet$sender(String sender) {
        this.sender = sender;
    }

    //endregion
}
