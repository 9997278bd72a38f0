package objects;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Non threadsafe HashMap<K, WeakReference<V>> with weakly referenced values. Uses strong (normal) keys<K>.
 * WeakValueHashMap
 */
public class WeakValueHashMap
<K, V>
{
    /**
     * Values are held weakly and may be collected while their key stays. Stale keys are removed
     * only by get or remove, so size and containsKey still count them.
     */
    private HashMap<K, WeakReference<V>> map = new HashMap<>();

    /**
     * Clears the map
     */
    public void clear()
    {
        map.clear();
    }

    /**
     * @param key
     * @return true if <K> is found <K, V> mapping
     */
    public boolean containsKey(K key)
    {
        // A null key is reported absent; put never stores one.
        if (key != null)
        {
            return map.containsKey(key);
        }

        return false;
    }

    /**
     * @param key
     * @return get objs at key, if is nil, remove key
     */
    public V get(K key)
    {
        WeakReference<V> r = map.get(key);

        if (r == null)
        {
            return null;
        }

        V val = r.get();

        // A cleared reference means the value was collected, so the stale key is dropped.
        if (val == null)
        {
            map.remove(key);
        }

        return val;
    }

    /**
     * @return true if empty
     */
    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    /**
     * Put value for key, ignores nill
     *
     * @param key
     * @param value
     */
    public void put(K key, V value)
    {
        if (key != null && value != null)
        {
            map.put(key, new WeakReference<V>(value));
        }
    }

    /**
     * Remove value at key, if found
     *
     * @param key
     * @return removed value, or null
     */
    public V remove(K key)
    {
        WeakReference<V> re = map.remove(key);

        if (re != null)
        {
            // Can return null even though a mapping existed, if its value was already collected.
            return re.get();
        }

        return null;
    }

    /**
     * @return map size
     */
    public int size()
    {
        return map.size();
    }
}
