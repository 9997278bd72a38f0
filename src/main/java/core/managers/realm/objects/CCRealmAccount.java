/*
 * Persists a CCSession as a Realm row keyed by username. The rest of the session is kept as an
 * FST-serialized byte array of its serializedDict map. saveOp and deleteOp both convert the
 * session with realmObjectWithObject and wrap the row in a CCRealmOp, and only the needsDelete
 * flag tells them apart. objectFromRealmObject reverses the conversion.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmAccountRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCSession;

import serializers.LambdaSerializer;

public class CCRealmAccount extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmAccountRealmProxyInterface {

    @PrimaryKey
    private String username;
    /**
     * Opaque bytes from LambdaSerializer.serializeFSTMap; read them only through
     * deserializeFSTMap.
     */
    private byte[] data;

    public CCRealmAccount() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //region Getters

    public byte[] getData() {
        return this.realmGet$data();
    }

    public String getUsername() {
        return this.realmGet$username();
    }

    //endregion

    //region Setters

    public void setData(byte[] data) {
        this.realmSet$data(data);
    }

    public void setUsername(String username) {
        this.realmSet$username(username);
    }

    //endregion

    //region RealmObjectProtocol

    public String pkKey() {
        return "username";
    }

    /**
     * Returns the username, which is the value stored under the field name that pkKey gives.
     */
    public String pkValue() {
        return this.realmGet$username();
    }

    /**
     * Only builds the op; no Realm call happens here.
     */
    public Object deleteOp(Object object) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(object);
        op.needsDelete = new AtomicBoolean(true);
        return op;
    }

    /**
     * A null session gives a null row, and the calling saveOp or deleteOp then stores null in
     * op.object.
     */
    public Object realmObjectWithObject(Object object) {
        CCSession object_session = (CCSession) object;
        if(object_session != null) {
            CCRealmAccount realmAccount = new CCRealmAccount();
            realmAccount.setUsername(object_session.username());
            realmAccount.setData(LambdaSerializer.serializeFSTMap(object_session.serializedDict()));
            return realmAccount;
        } else {
            return null;
        }
    }

    public Object objectFromRealmObject(Object object) {

        // Decodes the bytes back into the map that serializedDict produced on save.
        ConcurrentHashMap valueDict = LambdaSerializer.deserializeFSTMap(((CCRealmAccount)object).realmGet$data());
        CCSession session = new CCSession(valueDict, false);
        // Marks the rebuilt session as coming from storage.
        session.isPersisted = true;
        return session;
    }

    public Object saveOp(Object object) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(object);
        op.needsDelete = new AtomicBoolean(false);
        return op;
    }

    //endregion

    //region Realm getters and setters

    public byte[] realmGet$data() {
        return data;
    }

    public String realmGet$username() {
        return username;
    }

    public void realmSet$data(byte[] data) {
        this.data = data;
    }

    public void realmSet$username(String username) {
        this.username = username;
    }

    //endregion
}
