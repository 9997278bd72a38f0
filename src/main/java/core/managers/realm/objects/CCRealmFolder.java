/*
 * Persists a mail folder as a Realm row whose key joins the folder path and the session user name,
 * with the rest of the folder held as one serialized map. realmObjectWithObject builds the row
 * from CCFolder.serializedDict using LambdaSerializer's FST map encoding. The
 * objectFromRealmObject overloads decode those bytes back into a map, rebuild a CCFolder with or
 * without a CCSession, and mark it persisted. saveOp and deleteOp both wrap a freshly converted
 * row in a CCRealmOp and differ only in needsDelete.
 */
package core.managers.realm.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.core_managers_realm_objects_CCRealmFolderRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import objects.CCFolder;
import objects.CCSession;

import serializers.LambdaSerializer;

public class CCRealmFolder extends RealmObject implements CCRealmObjectExtended,
        core_managers_realm_objects_CCRealmFolderRealmProxyInterface {
    /**
     * This is a composite key of the form "path_session". For example, path "INBOX" and session
     * "user1" give "INBOX_user1", so the same path under another session is a separate row.
     */
    @PrimaryKey
    private String fullpath;

    private String session;
    private String path;
    /**
     * Holds the FST-encoded bytes of the folder's serialized dictionary; path and session are also
     * stored as their own columns.
     */
    private byte[] data;

    public CCRealmFolder() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String pkKey() {
        return "fullpath";
    }

    @Override
    public Object pkValue() {
        return getFullpath();
    }

    @Override
    public Object deleteOp(Object obj) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(obj);
        op.needsDelete = new AtomicBoolean(true);
        return op;
    }

    @Override
    public Object objectFromRealmObject(Object realmObj) {
        CCRealmFolder realmFolder = (CCRealmFolder)realmObj;
        ConcurrentHashMap dict = LambdaSerializer.deserializeFSTMap(realmFolder.getData());
        // This overload rebuilds the folder with a null session; the overload below takes the
        // session to attach.
        CCFolder folder = new CCFolder(dict, null);
        folder.isPersisted = true;
        return folder;
    }

    @Override
    public Object objectFromRealmObject(Object realmObj, CCSession session) {
        CCRealmFolder realmFolder = (CCRealmFolder)realmObj;
        ConcurrentHashMap dict = LambdaSerializer.deserializeFSTMap(realmFolder.getData());
        CCFolder folder = new CCFolder(dict, session);
        // The folder is marked persisted because it was just read from the database.
        folder.isPersisted = true;
        return folder;
    }

    @Override
    public Object realmObjectWithObject(Object obj) {
        CCFolder folder = (CCFolder)obj;
        CCRealmFolder realmFolder = new CCRealmFolder();
        realmFolder.setPath(folder.path());
        // Path and session must be set first, because the key below is read back from them.
        realmFolder.setSession(folder.mUsername.get());
        realmFolder.setFullpath(realmFolder.getPath() + "_" +
            realmFolder.getSession());
        // Everything else about the folder travels only in these bytes, so any field left out of
        // serializedDict is lost on a round trip.
        realmFolder.setData(LambdaSerializer.serializeFSTMap(folder.serializedDict()));

        return realmFolder;
    }

    @Override
    public Object saveOp(Object obj) {
        CCRealmOp op = new CCRealmOp();
        op.object = (CCRealmObject) realmObjectWithObject(obj);
        op.needsDelete = new AtomicBoolean(false);
        return op;
    }

    public String getFullpath() {
        return realmGet$fullpath();
    }

    public void setFullpath(String fullpath) {
        realmSet$fullpath(fullpath);
    }

    public String getPath() {
        return realmGet$path();
    }

    public void setPath(String path) {
        realmSet$path(path);
    }

    public String getSession() {
        return realmGet$session();
    }

    public void setSession(String session) {
        realmSet$session(session);
    }

    public byte[] getData() {
        return realmGet$data();
    }

    public void setData(byte[] data) {
        realmSet$data(data);
    }

    @Override
    public String realmGet$fullpath() {
        return fullpath;
    }

    @Override
    public void realmSet$fullpath(String fullpath) {
        this.fullpath = fullpath;
    }

    @Override
    public String realmGet$path() {
        return path;
    }

    @Override
    public void realmSet$path(String path) {
        this.path = path;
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
    public byte[] realmGet$data() {
        return data;
    }

    @Override
    public void realmSet$data(byte[] data) {
        this.data = data;
    }
}
