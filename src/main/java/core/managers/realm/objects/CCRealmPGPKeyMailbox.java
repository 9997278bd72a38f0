/*
 * Keeps a byte array per key id in a separate Realm table shaped like CCRealmPGPKey.
 * mailboxListForKeyId fills an unmanaged instance through the realmSet$ accessors and leaves
 * storing it to the caller.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CCRealmPGPKeyMailbox extends RealmObject
        implements core_managers_realm_objects_CCRealmPGPKeyMailboxRealmProxyInterface
{
    /**
     * Primary key; storing a second record with the same key id targets the same row.
     */
    @PrimaryKey
    public String keyId;
    public byte [] data;

    /**
     * Proxy subclasses receive their Realm object context here; instances built with new skip it.
     */
    public CCRealmPGPKeyMailbox()
    {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    static public CCRealmPGPKeyMailbox mailboxListForKeyId(String keyId, byte [] data)
    {
        CCRealmPGPKeyMailbox key = new CCRealmPGPKeyMailbox();
        key.realmSet$keyId(keyId);
        key.realmSet$data(data);

        return key;
    }

    public byte[] realmGet$data() {
        return data;
    }

    public String realmGet$keyId() {
        return keyId;
    }

    public void realmSet$data(byte[] data) {
        this.data = data;
    }

    public void realmSet$keyId(String keyId) {
        this.keyId = keyId;
    }
}
