/*
 * Keeps an insertion-ordered list of elements in which no two share a uniqueness key. The list
 * holds the elements and the hash set holds their keys. Every mutating method updates both
 * collections under the instance lock so they stay in step. Keys come from kKey, so a key block
 * can make distinct objects count as duplicates. Adding a duplicate is ignored, while insertObject
 * moves an existing match to the requested index.
 */
package render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import managers.render.blocks.UniqueBlock;

@SuppressWarnings("unchecked")
public class UniqueArray<E> {
    /**
     * Elements in the order they were added or inserted; each element's key appears once in
     * unique.
     */
    public ArrayList<E> ordered;
    public UniqueBlock uniqueBlock;
    /**
     * Keys of the elements in ordered, used for fast duplicate checks; it is a raw set because it
     * holds whatever kKey returns.
     */
    public HashSet unique;

    public UniqueArray() {
        this.ordered = new ArrayList<E>();
        this.unique = new HashSet();
    }

    public UniqueArray(UniqueBlock uniqueBlockAlpha) {
        this.ordered = new ArrayList<E>();
        this.unique = new HashSet();
        this.uniqueBlock = uniqueBlockAlpha;
    }

    public void add(E object) {
        addObject(object);
    }

    public void addAll(List<E> objects) {
        addObjects(objects);
    }

    // Uniqueness key of an object: the uniqueBlock result if set, otherwise the object itself.
    private Object kKey(Object object) {
        return uniqueBlock != null ? uniqueBlock.call(object) : object;
    }

    public void addObject(E objectAlpha) {
        if (objectAlpha == null) return;
        synchronized (this) {
            var k = this.kKey(objectAlpha);
            if (this.unique.contains(k)) {
                return;
            }
            this.unique.add(k);
            this.ordered.add(objectAlpha);
        }
    }

    public void addObjects(List<E> objectsAlpha) {
        synchronized (this) {
            // Checking unique inside the loop also drops repeats within the given list, keeping
            // the first: [a, b, a] added to an empty array yields [a, b].
            for (var object : objectsAlpha) {
                var k = this.kKey(object);
                if (this.unique.contains(k)) {
                    continue;
                }
                this.unique.add(k);
                this.ordered.add(object);
            }
        }
    }

    public boolean containsObject(E objectAlpha) {
        if (objectAlpha == null) return false;
        synchronized (this) {
            var k = this.kKey(objectAlpha);
            return this.unique.contains(k);
        }
    }

    public Integer count() {
        synchronized (this) {
            return this.ordered.size();
        }
    }

    /**
     * The lock is held for the whole walk, so the closure must not add or remove elements here, or
     * the for-each iterator throws ConcurrentModificationException.
     */
    public void enumerate(UniqueArrayEnumerationBlock<E> closure) {
        synchronized (this) {
            for (var object : this.ordered) {
                closure.call(object);
            }
        }
    }

    public void exchangeObject(Object fromObject, Object toObjectId) {
        synchronized (this) {
            var kk = this.kKey(fromObject);
            var toObjk = this.uniqueBlock != null ? this.uniqueBlock.call(toObjectId) : toObjectId;

            // Both keys must already be present, otherwise the order is left untouched.
            if (!this.unique.contains(kk) || !this.unique.contains(toObjk)) {
                return;
            }

            Collections.swap(this.ordered, this.ordered.indexOf(kk), this.ordered.indexOf(toObjk));
        }
    }

    public E firstObject() {
        synchronized (this) {
            // Throws NoSuchElementException when empty, unlike get, which returns null for an
            // out-of-range index.
            return this.ordered.stream().findFirst().get();
        }
    }

    public synchronized E get(int p) {
        if (p < 0 || p >= this.ordered.size()) {
            return null;
        } else {
            return this.ordered.get(p);
        }
    }

    public synchronized int indexOf(E o) {
        return this.ordered.indexOf(o);
    }

    /**
     * An element whose key is already present is removed first, so it moves rather than
     * duplicates. The index applies to the list after that removal: inserting a at 2 into [a, b,
     * c] gives [b, c, a]. An index past the end throws IndexOutOfBoundsException.
     */
    public void insertObject(E object, Integer index) {
        synchronized (this) {
            var k = this.kKey(object);
            if (this.unique.contains(k)) {
                this.removeObject(object);
            }
            this.unique.add(k);
            this.ordered.add(index.intValue(), object);
        }
    }

    public ArrayList<E> iterable() {
        synchronized (this) {
            // Shallow copy, so callers can iterate without holding the lock while other threads
            // change the array.
            return (ArrayList<E>) this.ordered.clone();
        }
    }

    public ArrayList<E> mutableCopy() {
        synchronized (this) {
            return (ArrayList<E>) this.ordered.clone();
        }
    }

    /**
     * Takes from the front, so repeated pops return elements in insertion order; returns null when
     * empty.
     */
    public Object pop() {
        synchronized (this) {
            if (this.ordered.size() > 0) {
                var o = this.ordered.get(0);
                var k = this.kKey(o);
                this.ordered.remove(0);
                this.unique.remove(k);
                return o;
            }
            return null;
        }
    }

    public ArrayList popAll() {
        synchronized (this) {
            if (!this.ordered.isEmpty()) {
                // Copied before clearing, because removeAllObjects empties this same list.
                var o = new ArrayList<E>(this.ordered);
                this.removeAllObjects();
                return o;
            }
            return new ArrayList<E>();
        }
    }

    public void remove(E object) {
        removeObject(object);
    }

    public synchronized void removeAllObjects() {
        this.ordered.clear();
        this.unique.clear();
    }

    public void removeObject(E object) {
        if (object == null) return;
        synchronized (this) {
            var k = this.kKey(object);
            if (!this.unique.contains(k)) {
                return;
            }
            this.unique.remove(k);
            // Presence was checked by key, but the list entry is found by equals.
            this.ordered.remove(object);
        }
    }

    public synchronized int size() {
        return this.ordered.size();
    }

    // No-op.
    public void sort() {
        synchronized (this) {

        }
    }

    public void sortUsingComparator(Comparator block) {
        synchronized (this) {
            // Only the list order changes; unique stays valid because the set of keys is the same.
            Collections.sort(this.ordered, block);
        }
    }

    // No-op.
    public void sortUsingSelector() {
        synchronized (this) {

        }
    }
}
