/*
 * Lazily created single instance that owns one key-value database. getDb opens it whenever it is
 * absent or closed; purge wipes and closes it, then reopens it empty.
 */
package managers;

import databases.KeyValueDB;

import serializers.LambdaSerializer;

public class CCEMLHelper {
    private static volatile CCEMLHelper mInstance;

    private KeyValueDB db;

    /**
     * The volatile field plus a second null check inside the lock ensure that racing threads build
     * only one instance.
     */
    private static CCEMLHelper getInstance() {
        // Double checked locking
        if (mInstance == null) {

            synchronized (CCEMLHelper.class) {
                if (mInstance == null) {
                    mInstance = new CCEMLHelper();
                }
            }
        }
        return mInstance;
    }

    private void initializeDBs() {
        db = KeyValueDB.dbWithName("eml.helper.ldb", new LambdaSerializer(
                object -> LambdaSerializer.serializeNatively(object),
                bytes -> LambdaSerializer.deserializeNatively(bytes)));
    }

    synchronized public static CCEMLHelper kEMLHelper() {
        return getInstance();
    }

    public void cleanup() {
        if (db == null) {
            return;
        }

        // The store is wiped before it is closed, because the handle is unusable afterwards.
        // Setting it to null makes getDb reopen it.
        db.wipe();
        db.close();
        db = null;
    }

    public KeyValueDB getDb() {
        if (db == null || db.isClosed()) {
            initializeDBs();
        }
        return db;
    }

    public void purge() {
        cleanup();
        initializeDBs();
    }
}
