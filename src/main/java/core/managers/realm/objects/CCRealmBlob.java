/*
 * Stores a CCTemplate as a Realm row made of its uuid plus an FST-serialized byte array of the
 * template's serializedDict map. objectFromRealmObject rebuilds the template from the deserialized
 * map alone. The stored uuid column therefore reaches the template only if it is also inside that
 * map. saveOp and deleteOp share the conversion and differ only in CCRealmOp.needsDelete.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmBlobRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCTemplate;

import serializers.LambdaSerializer;

public class CCRealmBlob extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmBlobRealmProxyInterface {
    @PrimaryKey
    private String uuid;
    /**
     * Opaque bytes; decode them with LambdaSerializer.deserializeFSTMap, which is the inverse of
     * the call used on save.
     */
    private byte[] blob;

    public CCRealmBlob() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //region Getters

    public byte[] getBlob() {
        return this.realmGet$blob();
    }

    public String getUuid() {
        return this.realmGet$uuid();
    }

    //endregion

    //region Setters

    public void setBlob(byte[] blob) {
        this.realmSet$blob(blob);
    }

    public void setUuid(String uuid) {
        this.realmSet$uuid(uuid);
    }

    //endregion

    //region RealmObjectProtocol

    @Override
    public String pkKey() {
        return "uuid";
    }

    public String pkValue() {
        return this.getUuid();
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

    public Object realmObjectWithObject(Object object) {
        CCTemplate ccTemplate = (CCTemplate)object;

        CCRealmBlob ccRealmBlob = new CCRealmBlob();
        ccRealmBlob.setUuid(ccTemplate.uuid);
        // Encodes the template's map with the same serializer that CCRealmAccount uses for
        // sessions.
        ccRealmBlob.setBlob(LambdaSerializer.serializeFSTMap(ccTemplate.serializedDict()));

        return ccRealmBlob;
    }

    public Object objectFromRealmObject(Object object) {
        CCRealmBlob ccRealmBlob = (CCRealmBlob)object;
        // The uuid column is not passed to the constructor; the template is built from the map
        // alone.
        return new CCTemplate(LambdaSerializer.deserializeFSTMap(ccRealmBlob.getBlob()));
    }

    public Object saveOp(Object object) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(object);
        op.needsDelete = new AtomicBoolean(false);
        return op;
    }

    //endregion

    //region Realm getters and setters

    public byte[] realmGet$blob() {
        return blob;
    }

    public String realmGet$uuid() {
        return uuid;
    }

    public void realmSet$blob(byte[] blob) {
        this.blob = blob;
    }

    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    //endregion
}
