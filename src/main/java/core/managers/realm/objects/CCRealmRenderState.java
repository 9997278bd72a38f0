/*
 * Keeps a per-message integer flags value and a received time in Realm, keyed by the mid string.
 * The accessors delegate to realmGet$/realmSet$, and pkKey and pkValue expose the key field name
 * and its value. The conversion and save/delete hooks return null.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmRenderStateRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class CCRealmRenderState  extends RealmObject implements CCRealmObject,
        core_managers_realm_objects_CCRealmRenderStateRealmProxyInterface
{
    /**
     * Primary key, giving one render-state row per mid.
     */
    @PrimaryKey
    private String mid;
    private int flags;
    private long receivedTime;

    /**
     * A Realm proxy subclass receives its object context here; a plain instance keeps its values
     * in these fields.
     */
    public CCRealmRenderState() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getFlags() {
        return realmGet$flags();
    }

    /**
     * Overwrites the whole flags value; no bits are merged with the value already stored.
     */
    public void setFlags(int recentFlags) {
        realmSet$flags(recentFlags);
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String uid) {
        realmSet$mid(uid);
    }

    public long getReceivedTime() {
        return realmGet$receivedTime();
    }

    public void setReceivedTime(long receivedTime) {
        realmSet$receivedTime(receivedTime);
    }

    @Override
    public String pkKey() {
        return "mid";
    }

    @Override
    public Object pkValue() {
        return this.getMid();
    }

    @Override
    public Object objectFromRealmObject(Object rlmObj) {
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

    @Override
    public Object deleteOp(Object obj) {
        return null;
    }

    public int realmGet$flags() {
        return flags;
    }

    public String realmGet$mid() {
        return mid;
    }

    public long realmGet$receivedTime() {
        return receivedTime;
    }

    public void realmSet$flags(int flags) {
        this.flags = flags;
    }

    public void realmSet$mid(String mid) {
        this.mid = mid;
    }

    public void realmSet$receivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }
}
