package objects;

import androidx.collection.LruCache;

/**
 * A least-recently-used cache bounded by maxSize. Each entry counts 1 unless a subclass overrides
 * sizeOf.
 */
public class CCLruCache<K, V> extends LruCache<K, V> {

    public CCLruCache(int maxSize) {
        super(maxSize);
    }
}
