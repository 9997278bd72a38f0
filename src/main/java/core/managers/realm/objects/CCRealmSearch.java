/*
 * Persists a saved search as a Realm row keyed by its title, with the rest of the search kept as a
 * serialized map in a byte array. realmObjectWithObject turns a CCSavedSearch into an unmanaged
 * row via LambdaSerializer.serializeFSTMap, and objectFromRealmObject reverses this with
 * deserializeFSTMap. saveOp and deleteOp wrap the converted row in a CCRealmOp whose needsDelete
 * flag tells the consumer which action to apply.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmSearchRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCSavedSearch;

import serializers.LambdaSerializer;

public class CCRealmSearch extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmSearchRealmProxyInterface
{
    /**
     * Primary key holding the saved search's title, so two searches with the same title map to one
     * row.
     */
    @PrimaryKey
    private String name;
    private byte [] data;

    public CCRealmSearch() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String pkKey() {
        return "name";
    }

    @Override
    public Object pkValue() {
        return this.getName();
    }

    /**
     * Reads the bytes from the row passed in, not from this instance, so any CCRealmSearch can
     * perform the conversion.
     */
    @Override
    public Object objectFromRealmObject(Object rlmObj) {
        CCRealmSearch search = (CCRealmSearch) rlmObj;
        ConcurrentHashMap dict = LambdaSerializer.deserializeFSTMap(search.realmGet$data());

        CCSavedSearch savedSearch = new CCSavedSearch(dict);

        return savedSearch;
    }

    @Override
    public Object realmObjectWithObject(Object obj) {
        CCSavedSearch savedSearch = (CCSavedSearch) obj;

        CCRealmSearch search = new CCRealmSearch();
        search.setName(savedSearch.getTitle());
        search.setData(LambdaSerializer.serializeFSTMap(savedSearch.serializedDict()));

        return search;
    }

    @Override
    public Object saveOp(Object obj) {
        CCRealmObject realmObject = (CCRealmObject) realmObjectWithObject(obj);

        CCRealmOp op = new CCRealmOp();
        op.object = realmObject;
        op.needsDelete = new AtomicBoolean(false);

        return op;
    }

    /**
     * Builds the same converted row as saveOp, serializing the full search, but marks it for
     * deletion; the name field is what identifies the record.
     */
    @Override
    public Object deleteOp(Object obj) {
        CCRealmObject realmObject = (CCRealmObject) realmObjectWithObject(obj);

        CCRealmOp op = new CCRealmOp();
        op.object = realmObject;
        op.needsDelete = new AtomicBoolean(true);

        return op;
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public void setData(byte[] data) {
        realmSet$data(data);
    }

    public String getName() {
        return realmGet$name();
    }

    public byte[] getData() {
        return realmGet$data();
    }

    public byte[] realmGet$data() {
        return data;
    }

    public String realmGet$name() {
        return name;
    }

    public void realmSet$data(byte[] data) {
        this.data = data;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }
}
