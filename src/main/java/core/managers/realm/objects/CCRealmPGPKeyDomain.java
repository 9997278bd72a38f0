/*
 * Stores an opaque byte array under a key id in its own Realm table, using the same layout as
 * CCRealmPGPKey. domainListForKeyId wraps an id and its bytes in an unmanaged instance through the
 * realmSet$ accessors.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CCRealmPGPKeyDomain extends RealmObject
        implements core_managers_realm_objects_CCRealmPGPKeyDomainRealmProxyInterface
{
    /**
     * Primary key, so each key id has at most one byte array in this table.
     */
    @PrimaryKey
    public String keyId;
    public byte [] data;

    /**
     * Proxy subclasses receive their Realm object context here; instances built with new skip it.
     */
    public CCRealmPGPKeyDomain()
    {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    static public CCRealmPGPKeyDomain domainListForKeyId(String keyId, byte [] data)
    {
        CCRealmPGPKeyDomain key = new CCRealmPGPKeyDomain();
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
