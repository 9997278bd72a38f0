/*
 * Stores a Realm row that pairs a contact's integer cid, which is its primary key, with one int
 * flag value. Only the primary-key methods and the get/set accessors hold logic, and reads and
 * writes pass through the realmGet$/realmSet$ pair so that a managed proxy reaches the database.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmContactFlagRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CCRealmContactFlag extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmContactFlagRealmProxyInterface {
    @PrimaryKey
    private int cid;

    private int flag;

    /**
     * Proxy subclasses get their object context injected here, while a plain new instance stays
     * unmanaged.
     */
    public CCRealmContactFlag() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String pkKey() { return "cid"; }

    /**
     * Boxes the int cid into an Integer, matching the field named by pkKey.
     */
    @Override
    public Object pkValue() {
        return getCid();
    }

    @Override
    public Object deleteOp(Object obj) {
        return null;
    }

    @Override
    public Object objectFromRealmObject(Object realmObj) {
        return null;
    }

    @Override
    public Object realmObjectWithObject(Object obj) {
        return null;
    }

    @Override
    public Object saveOp(Object obj) {
        return null;
    }

    public int getCid() {
        return realmGet$cid();
    }

    public void setCid(int cid) {
        realmSet$cid(cid);
    }

    public int getFlag() {
        return realmGet$flag();
    }

    public void setFlag(int flag) {
        realmSet$flag(flag);
    }

    @Override
    public int realmGet$cid() {
        return cid;
    }

    @Override
    public void realmSet$cid(int cid) {
        this.cid = cid;
    }

    @Override
    public int realmGet$flag() {
        return flag;
    }

    @Override
    public void realmSet$flag(int flag) {
        this.flag = flag;
    }
}
