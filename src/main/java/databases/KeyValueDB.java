package databases;

import blocks.KeyValueIteratorBlock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import objects.CCWeightedLruCache;

import serializers.LambdaSerializer;
import serializers.NativeSerializer;

import shared.CCLevelDB;
import shared.CCLog;
import shared.impls.CCLevelDBImplementation;

/**
 * String-keyed object store over one CCLevelDB folder, named after the store inside the
 * database directory. Values pass through the serializer on the way to and from disk; with no
 * serializer they are stored as raw bytes. Decoded values are kept in a weighted LRU cache that
 * memory events shrink through freeCache.
 */
public class KeyValueDB {
    /**
     * Default cache bound for stores that are not sized by bytes: each value weighs 1.
     */
    static final int kDefaultCacheEntries = 512;

    /**
     * Set when the store could not be opened, not even after CCLevelDB's own recovery. The store
     * then keeps values in memory only.
     */
    public boolean isCorrupted;

    private final String name;
    private final LambdaSerializer serializer;
    private final CCWeightedLruCache<String, Object> cache;
    private CCLevelDBImplementation db;
    private boolean closed;

    private KeyValueDB(String name, LambdaSerializer serializer, int maxEntries, long maxWeight,
                       ToLongFunction<Object> weigher) {
        this.name = name;
        this.serializer = serializer;
        this.cache = new CCWeightedLruCache<>(maxEntries, maxWeight, weigher);
        open();
    }

    /**
     * Values are Java-serialized (NativeSerializer).
     */
    public static KeyValueDB dbWithName(String name) {
        return dbWithName(name, NativeSerializer.getInstance());
    }

    public static KeyValueDB dbWithName(String name, LambdaSerializer serializer) {
        return new KeyValueDB(name, serializer, kDefaultCacheEntries, kDefaultCacheEntries, o -> 1L);
    }

    /**
     * The cache holds at most maxCacheBytes as estimated by sizer. A null serializer stores byte[]
     * values as they are.
     */
    public static KeyValueDB dbWithName(String name, LambdaSerializer serializer,
                                        ToLongFunction<Object> sizer, long maxCacheBytes) {
        return new KeyValueDB(name, serializer, Integer.MAX_VALUE, maxCacheBytes, sizer);
    }

    private String location() {
        return CCLevelDB.getAbsolutePath() + File.separator + name;
    }

    private void open() {
        try {
            db = CCLevelDB.open(location());
        } catch (Exception e) {
            CCLog.e("[KeyValueDB]", "Could not open " + name + ": " + e);
            db = null;
            isCorrupted = true;
        }
        closed = false;
    }

    private static byte[] keyBytes(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] encode(Object value) {
        if (serializer == null) {
            return (value instanceof byte[]) ? (byte[]) value : null;
        }
        return serializer.serialize(value);
    }

    private Object decode(String key, byte[] data) {
        if (data == null) {
            return null;
        }
        if (serializer == null) {
            return data;
        }
        Object value = serializer.deserialize(data);
        if (value != null && db != null) {
            value = db.migrateEnumToInt(key, value, serializer);
        }
        return value;
    }

    public synchronized void close() {
        cache.evictAll();
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
                CCLog.e("[KeyValueDB]", "Close failed for " + name + ": " + e);
            }
            db = null;
        }
        closed = true;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void delObject(String key) {
        if (key == null) {
            return;
        }
        cache.remove(key);
        if (db != null) {
            try {
                db.del(keyBytes(key));
            } catch (Exception e) {
                CCLog.e("[KeyValueDB]", "Delete failed in " + name + ": " + e);
            }
        }
    }

    public synchronized void delObjects(List<String> keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            delObject(key);
        }
    }

    /**
     * Visits every stored entry, decoded, in key order. Entries that can't be decoded are skipped.
     */
    public void enumerate(KeyValueIteratorBlock block) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        synchronized (this) {
            if (db == null) {
                return;
            }
            try {
                db.enumerate((key, value) -> {
                    String k = new String(key, StandardCharsets.UTF_8);
                    Object v = decode(k, value);
                    if (v != null) {
                        keys.add(k);
                        values.add(v);
                    }
                });
            } catch (Exception e) {
                CCLog.e("[KeyValueDB]", "Enumerate failed in " + name + ": " + e);
            }
        }
        // The block runs outside the lock, so it may read or write this store.
        for (int i = 0; i < keys.size(); i++) {
            block.call(keys.get(i), values.get(i));
        }
    }

    /**
     * Drops the given share of cached values: 1 empties the cache, 0.25 of 200 entries trims to 150.
     * Stored values are untouched.
     */
    public synchronized void freeCache(double fraction) {
        if (fraction >= 1.0) {
            cache.evictAll();
        } else if (fraction > 0) {
            int size = cache.size();
            cache.trimToSize(size - (int) (size * fraction));
        }
    }

    public synchronized Object getObject(String key) {
        if (key == null) {
            return null;
        }
        Object value = cache.get(key);
        if (value != null || db == null) {
            return value;
        }
        try {
            value = decode(key, db.get(keyBytes(key)));
        } catch (Exception e) {
            CCLog.e("[KeyValueDB]", "Read failed in " + name + ": " + e);
            value = null;
        }
        if (value != null) {
            cache.put(key, value);
        }
        return value;
    }

    /**
     * One entry per key that has a value; missing keys add nothing.
     */
    public synchronized <T> HashSet<T> getObjects(List<String> keys) {
        HashSet<T> values = new HashSet<>();
        if (keys == null) {
            return values;
        }
        for (String key : keys) {
            Object value = getObject(key);
            if (value != null) {
                values.add((T) value);
            }
        }
        return values;
    }

    /**
     * A value the serializer can't encode is not stored, and any older value is removed.
     */
    public synchronized void setObject(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        byte[] data = encode(value);
        if (data == null) {
            delObject(key);
            return;
        }
        cache.put(key, value);
        if (db != null) {
            try {
                db.put(keyBytes(key), data);
            } catch (Exception e) {
                CCLog.e("[KeyValueDB]", "Write failed in " + name + ": " + e);
            }
        }
    }

    public synchronized void setObjects(Map<String, ?> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            setObject(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Removes every stored value and leaves the store open, empty.
     */
    public synchronized void wipe() {
        cache.evictAll();
        if (db == null) {
            return;
        }
        ArrayList<byte[]> keys = new ArrayList<>();
        try {
            db.enumerate((key, value) -> keys.add(key));
            for (byte[] key : keys) {
                db.del(key);
            }
        } catch (Exception e) {
            CCLog.e("[KeyValueDB]", "Wipe failed in " + name + ": " + e);
        }
    }
}
