/*
 * Stores raw key bytes under a string key id as a Realm record; keyWithID builds an unmanaged
 * instance through the realmSet$ accessors.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmPGPKeyRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CCRealmPGPKey extends RealmObject implements core_managers_realm_objects_CCRealmPGPKeyRealmProxyInterface
{
    /**
     * Primary key, so there is one stored entry per key id.
     */
    @PrimaryKey
    public String keyId;
    public byte [] data;

    static public CCRealmPGPKey keyWithID(String keyId, byte [] data)
    {
        CCRealmPGPKey key = new CCRealmPGPKey();
        key.realmSet$keyId(keyId);
        key.realmSet$data(data);

        return key;
    }

    /**
     * Proxy subclasses receive their Realm object context here; plain instances skip it.
     */
    public CCRealmPGPKey() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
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
