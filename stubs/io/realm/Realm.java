// Stand-in for Realm (io.realm.Realm): an in-memory object database for the life of the process. Each
// configuration path has one store (RealmStore) that every instance and thread opening it shares;
// writes need a write transaction, reads always see the latest writes (so refresh has nothing to do).
// A closed instance reports isClosed() and is otherwise left usable.
package io.realm;

import android.content.Context;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Realm {
    static Context applicationContext;
    private static final Map<String, RealmStore> stores = new HashMap<>();

    private final RealmConfiguration configuration;
    final RealmStore store;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context;
    }

    private static RealmStore storeForPath(String path) {
        synchronized (stores) {
            return stores.computeIfAbsent(path, p -> new RealmStore());
        }
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration, storeForPath(configuration.getPath()));
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    public void beginTransaction() {
        store.writeLock.lock();
    }

    public void commitTransaction() {
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changes cannot be committed outside of a write transaction.");
        }
        store.writeLock.unlock();
    }

    public void insert(RealmModel object) {
        store.insert(Collections.singletonList(object), false);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        store.insert(objects, false);
    }

    public void insertOrUpdate(RealmModel object) {
        store.insert(Collections.singletonList(object), true);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        store.insert(objects, true);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.deleteAll(clazz);
    }

    public void deleteAll() {
        store.deleteAll(null);
    }

    public void refresh() {
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void writeEncryptedCopyTo(File destination, byte[] key) {
        store.copyTo(storeForPath(destination.getAbsolutePath()));
    }
}
