/*
 * Set of weakly held values in which every method synchronizes on the instance, so the table
 * itself doesn't keep its values alive. Lookups and removals scan every entry and compare
 * referents by identity. Entries whose referent has been collected stay in the set until clear()
 * is called, so size() still counts them and values() still returns them.
 */
package objects;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class WeakValueHashTable
<V>
{
    private HashSet<WeakReference<V>> map = new HashSet<>();

    public WeakValueHashTable() {
    }

    public synchronized void add(V value)
    {
        if (value!=null)
        {
            // Each add wraps the value in a new WeakReference, and WeakReference equality is
            // identity, so adding the same value twice stores two entries.
            map.add(new WeakReference<V>(value));
        }
    }

    /**
     * Clears the map
     */
    public synchronized void clear()
    {
        map.clear();
    }

    public synchronized boolean containsKey(V value)
    {
        if (value == null) {
            return false;
        }
        // WeakReference has identity equality, so compare referents
        for (WeakReference<V> t : map)
        {
            if (value == t.get()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isEmpty()
    {
        return map.isEmpty();
    }

    public synchronized void remove(V value)
    {
        for (WeakReference<V> t : map)
        {
            if (value == t.get()) {
                // Returning right after the removal ends the loop before the iterator is used
                // again, and only the first matching entry is removed.
                map.remove(t);
                return;
            }
        }
    }

    public synchronized int size()
    {
        return map.size();
    }

    public synchronized ArrayList<V> values()
    {
        ArrayList<V> a = new ArrayList<V>();
        for (WeakReference<V> t : map)
        {
            // An entry whose referent has been collected adds null to the list.
            a.add(t.get());
        }

        return a;
    }
}
