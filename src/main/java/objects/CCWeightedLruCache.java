/*
 * Keeps key-value pairs in access order and evicts the least recently used entries once either the
 * entry count or the total weight goes over its limit. A function supplied by the caller gives
 * each value's weight; the running total grows on put and shrinks on replace, remove and eviction.
 * Every public operation synchronizes on the cache, and get also makes an entry the most recently
 * used.
 */
package objects;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.ToLongFunction;

public class CCWeightedLruCache<K, V> {

    private static final class Entry<V> {

        final long weight;
        final V value;

        Entry(V value, long weight) {
            this.value = value;
            this.weight = weight;
        }
    }

    /**
     * The third argument, true, orders iteration from least to most recently accessed, which lets
     * trim evict the oldest entries first.
     */
    private final LinkedHashMap<K, Entry<V>> map = new LinkedHashMap(16, 0.75f, true);
    private final long maxWeight;
    private final int maxEntries;
    private long weight;
    private final ToLongFunction<V> weigher;

    public CCWeightedLruCache(int maxEntries, long maxWeight, ToLongFunction<V> weigher) {
        if (maxEntries <= 0 || maxWeight <= 0 || null == weigher) {
            throw new IllegalArgumentException("maxEntries and maxWeight must be positive, with a weigher");
        }
        this.maxEntries = maxEntries;
        this.maxWeight = maxWeight;
        this.weigher = weigher;
    }

    private synchronized V put(K key, V value, long weight) {
        // An entry heavier than the whole cache is not stored and drops any previous value
        if (weight > this.maxWeight) {
            final Entry<V> prev = map.remove(key);
            if (null != prev) {
                this.weight -= prev.weight;
            }
            return null != prev ? prev.value : null;
        }
        // Adds the new weight and subtracts the weight of any replaced entry, e.g. a total of 10
        // where a 4 is replaced by a 7 becomes 13.
        final Entry<V> prev = map.put(key, new Entry<>(value, weight));
        this.weight = this.weight + weight;
        if (null != prev) {
            this.weight -= prev.weight;
        }
        trim(maxEntries);
        return null != prev ? prev.value : null;
    }

    private void trim(int maxEntries) {
        // Evicts least recently used entries first (access-ordered map)
        final Iterator<Entry<V>> i = map.values().iterator();
        // Runs until both limits hold: with maxEntries 2 and maxWeight 10, putting weights 6, 3
        // and 5 evicts the 6 and leaves a total of 8.
        while ((this.weight > maxWeight || map.size() > maxEntries) && i.hasNext()) {
            final Entry<V> entry = i.next();
            this.weight -= entry.weight;
            i.remove();
        }
        // Sets the total to exactly zero once no entries remain.
        if (map.isEmpty()) {
            this.weight = 0;
        }
    }

    public synchronized void evictAll() {
        map.clear();
        weight = 0L;
    }

    public synchronized V get(K key) {
        if (null == key) {
            throw new NullPointerException("key == null");
        }
        final Entry<V> prev = map.get(key);
        return null != prev ? prev.value : null;
    }

    public V put(K key, V value) {
        if (null == key || null == value) {
            throw new NullPointerException("key == null || value == null");
        }
        long weight;
        try {
            // Negative weights count as 0; a weigher that throws gives maxWeight + 1, so the value
            // is not stored and any old value for the key is removed.
            weight = Math.max(0L, weigher.applyAsLong(value));
        } catch (RuntimeException e) {
            weight = maxWeight + 1L;
        }
        return put(key, value, weight);
    }

    public synchronized V remove(K key) {
        if (null == key) {
            throw new NullPointerException("key == null");
        }
        final Entry<V> entry = map.remove(key);
        if (null != entry) {
            this.weight -= entry.weight;
        }
        return null != entry ? entry.value : null;
    }

    public synchronized int size() {
        return map.size();
    }

    public synchronized void trimToSize(int maxEntries) {
        // Can only lower the entry limit below the configured one; the weight limit still applies
        // during the trim.
        trim(Math.min(maxEntries, this.maxEntries));
    }

    public synchronized long weight() {
        return weight;
    }
}
