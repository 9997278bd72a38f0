/*
 * Wraps a raw HashSet so that each operation runs while holding this object's monitor, letting
 * threads add, remove and test members. iterableCopy and popAll return snapshot lists taken under
 * the lock, which callers can iterate without holding it.
 */
package objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class CCThreadSafeSet {
    private HashSet set;

    public CCThreadSafeSet() {
        this.set = new HashSet();
    }


    /**
     * Copies the entries into a new set, dropping duplicates; a null list throws.
     */
    public CCThreadSafeSet(ArrayList entries) {
        this.set = new HashSet(entries);
    }

    public void add(Object object) {
        synchronized (this) {
            this.set.add(object);
        }
    }

    public boolean addAll(Collection objects) {
        synchronized (this) {
            return this.set.addAll(objects);
        }
    }

    public void clear() {
        synchronized (this) {
            this.set.clear();
        }
    }

    public boolean contains(Object object) {
        synchronized (this) {
            return this.set.contains(object);
        }
    }

    /**
     * Returns the backing set itself, not a copy, so reading or iterating it happens outside this
     * class's locking.
     */
    public HashSet getSafeSet() {
        synchronized (this) {
            return this.set;
        }
    }

    public boolean isEmpty() {
        synchronized (this) {
            return this.set.isEmpty();
        }
    }

    /**
     * Locks this set and then the other before comparing, and compares members by contents as
     * HashSet.equals does.
     */
    public boolean isEqual(Object object) {
        if (!(object instanceof CCThreadSafeSet)) {
            return false;
        }

        CCThreadSafeSet otherSet = (CCThreadSafeSet)object;
        synchronized (this) {

            synchronized (otherSet) {
                return this.set.equals(otherSet.getSafeSet());
            }
        }
    }

    public ArrayList iterableCopy() {
        synchronized (this) {
            return new ArrayList(this.set);
        }
    }

    /**
     * Copies and clears in one locked step, so no element added in between is lost or returned
     * twice.
     */
    public ArrayList popAll() {
        synchronized (this) {
            ArrayList allValues = new ArrayList(this.set);
            this.set.clear();
            return allValues;
        }
    }

    public void remove(Object object) {
        synchronized (this) {
            this.set.remove(object);
        }
    }

    public boolean removeAll(Collection objects) {
        synchronized (this) {
            return this.set.removeAll(objects);
        }
    }

    public int size() {
        synchronized (this) {
            return this.set.size();
        }
    }
}
