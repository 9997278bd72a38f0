/*
 * Persists a message key as a Realm row. The row has an int primary key computed from the key's
 * hash, plus indexed mid, folder and session columns for lookups. realmKeyUsingKey copies every
 * CCKey field into a new unmanaged row. keyUsingRealmKey rebuilds a CCKey from a row, restores the
 * stored pk and marks the key persistent. The uid, uid validity and gid fields are longs, while
 * gFlags and type are ints; every accessor goes through the realmGet$/realmSet$ pair so managed
 * proxies read from the database.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmKeyRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import objects.CCKey;

public class CCRealmKey extends RealmObject implements core_managers_realm_objects_CCRealmKeyRealmProxyInterface {
    /**
     * Holds the value of key.hash(), so keys with the same hash resolve to the same row.
     */
    @PrimaryKey
    private int pk;
    /**
     * The mid, folder and session fields are indexed, which speeds up equality queries on them.
     */
    @Index
    private String mid;
    @Index
    private String folder;
    @Index
    private String session;
    private long uid;
    /**
     * Holds the UID validity, filled from CCKey.validity.
     */
    private long uidVal;
    private long gid;
    private int gFlags;
    private int type;

    /**
     * Proxy subclasses get their object context injected here, while new CCRealmKey() gives an
     * unmanaged instance.
     */
    public CCRealmKey() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public static String primaryKey() { return "pk"; }

    public static CCRealmKey realmKeyUsingKey(CCKey key) {
        CCRealmKey realmKey = new CCRealmKey();
        // The primary key is computed by hash() on the key rather than copied from any pk the key
        // already carries.
        realmKey.setPk(key.hash());
        realmKey.setUid(key.uid);
        realmKey.setUidVal(key.validity);
        realmKey.setGid(key.gid);
        realmKey.setgFlags(key.gFlags);
        realmKey.setFolder(key.folder);
        realmKey.setSession(key.session);
        realmKey.setMid(key.mid);
        realmKey.setType(key.type);

        return realmKey;
    }

    public static CCKey keyUsingRealmKey(CCRealmKey realmKey) {
        // The constructor order is uid, uidVal, folder, mid, session, type, gid, gFlags. Swapping
        // two arguments of the same type (folder, mid and session, or type and gFlags) would still
        // compile but would mix up the fields.
        CCKey key = new CCKey(realmKey.getUid(), realmKey.getUidVal(), realmKey.getFolder(), realmKey.getMid(), realmKey.getSession(), realmKey.getType(), realmKey.getGid(), realmKey.getgFlags());
        // The stored pk is put back as it is rather than recomputed. isPersistent is set true
        // because the key was read from a row.
        key.pk = new AtomicInteger(realmKey.getPk());
        key.isPersistent = new AtomicBoolean(true);

        return key;
    }

    public int getPk() {
        return realmGet$pk();
    }

    public void setPk(int pk) {
        realmSet$pk(pk);
    }

    public String getFolder() {
        return realmGet$folder();
    }

    public void setFolder(String folder) {
        realmSet$folder(folder);
    }

    public String getMid() {
        return realmGet$mid();
    }

    public void setMid(String mid) {
        realmSet$mid(mid);
    }

    public String getSession() {
        return realmGet$session();
    }

    public void setSession(String session) {
        realmSet$session(session);
    }

    public int getType() {
        return realmGet$type();
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public long getUid() {
        return realmGet$uid();
    }

    public void setUid(long uid) {
        realmSet$uid(uid);
    }

    public long getUidVal() {
        return realmGet$uidVal();
    }

    public void setUidVal(long uidVal) {
        realmSet$uidVal(uidVal);
    }

    public long getGid() {
        return realmGet$gid();
    }

    public void setGid(long gid) {
        realmSet$gid(gid);
    }

    public int getgFlags() {
        return realmGet$gFlags();
    }

    public void setgFlags(int gFlags) {
        realmSet$gFlags(gFlags);
    }

    @Override
    public int realmGet$pk() {
        return pk;
    }

    @Override
    public void realmSet$pk(int pk) {
        this.pk = pk;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public void realmSet$mid(String mid) {
        this.mid = mid;
    }

    @Override
    public String realmGet$folder() {
        return folder;
    }

    @Override
    public void realmSet$folder(String folder) {
        this.folder = folder;
    }

    @Override
    public String realmGet$session() {
        return session;
    }

    @Override
    public void realmSet$session(String session) {
        this.session = session;
    }

    @Override
    public long realmGet$uid() {
        return uid;
    }

    @Override
    public void realmSet$uid(long uid) {
        this.uid = uid;
    }

    @Override
    public long realmGet$uidVal() {
        return uidVal;
    }

    @Override
    public void realmSet$uidVal(long uidVal) {
        this.uidVal = uidVal;
    }

    @Override
    public long realmGet$gid() {
        return gid;
    }

    @Override
    public void realmSet$gid(long gid) {
        this.gid = gid;
    }

    @Override
    public int realmGet$gFlags() {
        return gFlags;
    }

    @Override
    public void realmSet$gFlags(int gFlags) {
        this.gFlags = gFlags;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }
}
