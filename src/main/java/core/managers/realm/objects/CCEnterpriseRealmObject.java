/*
 * Stores any CCEnterpriseObject generically as one Realm row, holding its primary key, runtime
 * class name, modseq and a JSON string of its contents. realmObjectWithObject builds such a row
 * from a live object. objectFromRealmObject rebuilds the object by loading the stored class by
 * name and passing the parsed JSON to that class's JSONObject constructor. The two calls therefore
 * round-trip only for classes that have such a constructor.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.InvocationTargetException;

import objects.CCEnterpriseObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CCEnterpriseRealmObject extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCEnterpriseRealmObjectRealmProxyInterface {
    @PrimaryKey
    private String pk;

    /**
     * Holds the fully qualified runtime class name, which is the value Class.forName needs when
     * the row is read back.
     */
    @Index
    public String klass;

    @Index
    private Integer modseq;

    /**
     * JSON text produced by the object's toJson().
     */
    private String data;

    /**
     * Only instances that Realm creates as proxies need their object context injected; plain
     * instances built with new skip it.
     */
    public CCEnterpriseRealmObject() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Object deleteOp(Object object) {
        return null;
    }

    public Object objectFromRealmObject(Object object) {
        // Works on the row passed in rather than on this instance, so any CCEnterpriseRealmObject
        // can act as the converter.
        String classString = ((CCEnterpriseRealmObject)object).realmGet$klass();

        try {
            Class clazz = Class.forName(classString);
            return clazz.getConstructor(
                    JSONObject.class
            ).newInstance(new JSONObject(((CCEnterpriseRealmObject)object).realmGet$data()));

        } catch (ClassNotFoundException | JSONException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // Any lookup, reflection or JSON failure is printed and returned as null instead of
            // being thrown.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String pkKey() {
        return "pk";
    }

    @Override
    public Object pkValue() {
        return this.realmGet$pk();
    }

    public Object realmObjectWithObject(Object object) {
        String classString = object.getClass().getName();
        String objectPK = ((CCEnterpriseObject)object).pk();
        String objectData = ((CCEnterpriseObject)object).toJson().toString();

        CCEnterpriseRealmObject realmObject = new CCEnterpriseRealmObject();
        realmObject.realmSet$pk(objectPK);
        realmObject.realmSet$klass(classString);
        realmObject.realmSet$modseq(((CCEnterpriseObject)object).modseq);
        realmObject.realmSet$data(objectData);
        return realmObject;
    }

    public Object saveOp(Object object) {
        return null;
    }

    //region Realm getters and setters

    public String realmGet$data() {
        return data;
    }

    public String realmGet$klass() {
        return klass;
    }

    public Integer realmGet$modseq() {
        return modseq;
    }

    public String realmGet$pk() {
        return pk;
    }

    public void realmSet$data(String data) {
        this.data = data;
    }

    public void realmSet$klass(String klass) {
        this.klass = klass;
    }

    public void realmSet$modseq(Integer modseq) {
        this.modseq = modseq;
    }

    public void realmSet$pk(String pk) {
        this.pk = pk;
    }

    //endregion
}
