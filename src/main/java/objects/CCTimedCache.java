/*
 * Caches objects by string key, recording each entry's store time, and expires entries lazily when
 * they are read.
 */
package objects;

import java.util.concurrent.ConcurrentHashMap;

public class CCTimedCache {
    public ConcurrentHashMap cache;
    public ConcurrentHashMap<String, Long> time;
    public Long cacheDuration;


    public CCTimedCache(long cacheDuration) {
        this.cacheDuration = cacheDuration;
        this.cache = new ConcurrentHashMap();
        this.time = new ConcurrentHashMap();
    }

    /**
     * An entry older than cacheDuration milliseconds is removed when read. With a duration of 5000
     * and a store at 1000, a read at 7000 (6000 elapsed) returns null, while a read at 6000
     * (exactly 5000) still returns the object.
     */
    public Object objectForKey(String key) {
        if (key == null) {
            return null;
        }

        synchronized (this) {
            Long duration = this.time.get(key);
            if (duration != null && (System.currentTimeMillis() - duration) > cacheDuration) {
                this.time.remove(key);
                this.cache.remove(key);
            }

            return this.cache.get(key);
        }
    }

    /**
     * Null objects and null keys are ignored; storing under a key again resets that entry's time.
     */
    public void setObject(Object object, String key) {
        if (object == null || key == null) {
            return;
        }

        synchronized (this) {
            this.time.put(key, System.currentTimeMillis());
            this.cache.put(key, object);
        }
    }
}
