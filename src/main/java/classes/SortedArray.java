/*
 * Holds objects in one internal list that is re-sorted in full with the comparator field after
 * every non-null insertion, so reads such as get and indexOf see sorted order. All public methods
 * lock the instance, and a new comparator takes effect only at the next add.
 */
package classes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/// ordered queue
public class SortedArray {

    /**
     * Handed straight to Collections.sort; if null, elements use their natural ordering and must
     * be Comparable.
     */
    public Comparator comparator; /// custom comparator, property to assign

    /// private properties

    private ArrayList array = new ArrayList();

    /// public methods

    public synchronized void add(Integer index, Object anObject) {
        if (anObject != null) {
            // The index must lie in 0..size or ArrayList throws; because the stable sort follows,
            // the index only decides the order of elements the comparator ties.
            this.array.add(index, anObject);
            Collections.sort(this.array, comparator);
        }
    }

    public synchronized void add(Object anObject) {
        if (anObject != null) {
            this.array.add(anObject);
            Collections.sort(this.array, comparator);
        }
    }

    public synchronized void clear() {
        this.array.clear();
    }

    @Override
    public synchronized ArrayList clone() {
        return (ArrayList)this.array.clone();
    }

    public synchronized boolean contains(Object anObject) {
        return this.array.contains(anObject);
    }
    public synchronized Object get(int index) {
        return this.array.get(index);
    }

    public synchronized long indexOf(Object anObject) {
        if (anObject != null) {
            return this.array.indexOf(anObject);
        } else {
            return -1;
        }
    }

    public synchronized boolean isEmpty() {
        return this.array.isEmpty();
    }

    /**
     * Remove the object from the array
     *
     * @param anObject Object to remove
     */
    public synchronized void remove(Object anObject) {
        // validate
        if ( anObject == null ) {
            return;
        }

        this.array.remove(anObject);
    }
    public synchronized int size() {
        return this.array.size();
    }
}
