/*
 * Thread-safe ordered list in which every access locks on the instance. iterable and mutableCopy
 * return shallow clones, so callers can iterate without holding the lock. put, delete and has
 * ignore null, but the indexed put does not check for it.
 */
package classes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CCArray<T> {
    private ArrayList<T> ordered;

    public CCArray() {
        ordered = new ArrayList<>();
    }

    /**
     * Removes the first element that is equal under equals.
     */
    public void delete(T obj) {
        if (obj == null) {
            return;
        }

        synchronized (this) {
            ordered.remove(obj);
        }
    }

    public synchronized Object first() {
        if (ordered.size() > 0) {
            return ordered.get(0);
        }

        return null;
    }

    /**
     * Out-of-range indexes return null instead of throwing. A null idx throws when it is unboxed.
     */
    public synchronized T get(Integer idx) {
        if (idx < 0 || idx >= ordered.size()) {
            return null;
        }

        return ordered.get(idx);
    }

    public boolean has(T obj) {
        if (obj == null) {
            return false;
        }

        synchronized (this) {
            return ordered.contains(obj);
        }
    }

    /**
     * The clone is shallow: the list is separate but the elements are shared.
     */
    public synchronized ArrayList<T> iterable() {
        return (ArrayList<T>)ordered.clone();
    }

    public ArrayList<T> mutableCopy() {
        return iterable();
    }

    /**
     * Takes from the front, so together with put, which appends, it behaves as a FIFO queue.
     */
    public synchronized Object pop() {
        if (ordered.size() > 0) {
            T obj = ordered.get(0);
            ordered.remove(0);
            return obj;
        }

        return null;
    }

    public void put(T obj) {
        if (obj == null) {
            return;
        }

        synchronized (this) {
            ordered.add(obj);
        }
    }

    /**
     * No null or range check; an index outside 0..size throws IndexOutOfBoundsException.
     */
    public synchronized void put(T obj, Integer idx) {
        ordered.add(idx, obj);
    }

    public void putAll(ArrayList<T> objs) {
        if (objs == null || objs.size() == 0) {
            return;
        }

        synchronized (this) {
            ordered.addAll(objs);
        }
    }

    /**
     * An out-of-range index is ignored silently.
     */
    public void remove(int idx) {
        synchronized (this) {
            if (idx >= 0 && idx < ordered.size()) {
                ordered.remove(idx);
            }
        }
    }

    public synchronized void removeAllObjects() {
        ordered.clear();
    }

    public synchronized Integer size() {
        return ordered.size();
    }

    public synchronized void sortUsingComparator(Comparator comparator) {
        Collections.sort(ordered, comparator);
    }

    /**
     * Returns a view of a copy, so changes to it do not reach this array. Bad bounds throw.
     */
    public synchronized List<T> subList(int i, int i1) {
        return mutableCopy().subList(i, i1);
    }

    /**
     * An element that is not present gives indexOf -1, which makes Collections.swap throw.
     */
    public synchronized void swap(T obj1, T obj2) {
        Collections.swap(ordered, ordered.indexOf(obj1), ordered.indexOf(obj2));
    }
}
