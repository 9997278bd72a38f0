/*
 * Synchronized wrapper around CCLruCache that ignores null keys and null values.
 */
package classes;

import objects.CCLruCache;

public class CCCache {
    CCLruCache underlyingCache;

    public CCCache() {
        this(1250);
    }

    public CCCache(Integer size) {
        // The requested size is multiplied by eight, so the default of 1250 gives a CCLruCache
        // capacity of 10000.
        underlyingCache = new CCLruCache(size * 2 * 4);
    }

    public Object objectForKey(Object desiredKey) {
        if (desiredKey == null) {
            return null;
        }

        synchronized (this) {
            return underlyingCache.get(desiredKey);
        }
    }

    public synchronized void removeAllObjects() {
        underlyingCache.evictAll();
    }

    public void removeObjectForKey(Object key) {
        if (key == null) {
            return;
        }

        synchronized (this) {
            underlyingCache.remove(key);
        }
    }

    /**
     * Takes the value first and the key second, the reverse order of the underlying put.
     */
    public void setObject(Object value, Object key) {
        if (value == null || key == null) {
            return;
        }

        synchronized (this) {
            underlyingCache.put(key, value);
        }
    }
}
