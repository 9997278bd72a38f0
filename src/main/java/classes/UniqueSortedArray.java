package classes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import managers.render.blocks.UniqueBlock;

/**
 * Keeps elements in ordered and their keys in unique; an element is added only when its key is
 * new. Writes just mark the list unsorted, and reads that depend on order sort first.
 */
public class UniqueSortedArray<E> {

    Comparator comparator; /// custom comparator, property to assign
    public UniqueBlock uniqueBlock; /// custom key for uniquing, property to assign

    /// private properties

    private boolean sortIfNeeded = false;

    public ArrayList ordered = new ArrayList(); /// the sorted list
    public HashSet unique = new HashSet(); /// its unique shadow copy

    /// private methods

    private Object kKey(Object anObject) {
        Object toReturn;
        if (uniqueBlock != null) {
            toReturn = uniqueBlock.call(anObject);
        } else {
            toReturn = anObject;
        }
        return toReturn;
    }
    
    /**
     * Sorts under the lock and clears the flag, so repeated reads do not sort again until the next
     * insert.
     */
    private void sortIfNeeded() {
        synchronized(this) {
            if (sortIfNeeded) {
                this.ordered.sort(this.comparator);
                
                this.sortIfNeeded = false;
            }
        }
    }
    
    /// public methods
    
    /**
     * Add the objects from the array only the new objects in Array
     *
     * @param objects Array of objects to add
     */
    public void addObjectsFromArray(ArrayList<Object> objects) {
        // notice that we synchronize on 'this'
        // it is important to do it on the outer instance
        synchronized(this) {
            // Each key enters unique before the next object is checked, so duplicates within the
            // same batch are skipped too.
            for (Object object : objects ) {
                // uniquing
                Object obj = this.kKey(object);
                // keep complexity somewhat linear
                if (!this.unique.contains(obj)) {
                    this.unique.add(obj);
                    this.ordered.add(object);
                    this.sortIfNeeded = true;
                }
            }
        }
    }

    public synchronized void clear() {
        this.ordered.clear();
        this.unique.clear();
        this.sortIfNeeded = false;
    }

    /**
     * Null is answered without computing a key.
     */
    public boolean containsObject(Object anObject) {
        if (anObject == null) {
            return false;
        }
        synchronized (this) {// uniquing
            Object obj = this.kKey(anObject);
            // keep complexity somewhat linear
            return this.unique.contains(obj);
        }
    }

    public Object get(int index) {
        sortIfNeeded();
        synchronized(this) {
            // An out-of-range index gives null instead of throwing.
            if (index >= 0 && index < ordered.size()) {
                return ordered.get(index);
            } else {
                return null;
            }
        }
    }

    public int indexOfObject(Object anObject) {
        sortIfNeeded();
        if (anObject == null) {
            return -1;
        }
        synchronized (this) {
            // uniquing
            Object obj = this.kKey(anObject);
            // keep complexity somewhat linear
            if (this.unique.contains(obj)) {
                // The key test is a hash lookup, but the position comes from ordered.indexOf,
                // which matches on the object's own equals.
                return this.ordered.indexOf(anObject);
            } else {
                return -1;
            }
        }
    }

    public synchronized boolean isEmpty() {
        return (this.ordered.size()) == 0;
    }

    /**
     * Return the objects to remove if the set were to replace another set
     *
     * @param newSet set with all items
     * @return set of items to remove
     */
    public HashSet itemsToRemoveForReplacing(HashSet newSet) {
        // Works on a clone, so newSet is left unchanged. The union minus newSet leaves the current
        // keys absent from newSet: unique {a,b,c} with newSet {b,d} gives {a,c}.
        synchronized(this) {
            HashSet toRemove = (HashSet)newSet.clone();
            toRemove.addAll(this.unique);
            toRemove.removeAll(newSet);
            return toRemove;
        }
    }

    // returns a shallow copy of the sorted list
    @SuppressWarnings("unchecked")
    public ArrayList<E> mutableCopy() {
        sortIfNeeded();
        synchronized(this) {
            // Shallow copy: the caller may change the list, but the elements are shared.
            return (ArrayList<E>)this.ordered.clone();
        }
    }

    /**
     * Removes and returns the first element after sorting, with its key; null when empty.
     */
    public Object pop() {
        sortIfNeeded();
        synchronized (this) {
            if (this.ordered.size() > 0) {
                Object object = this.ordered.get(0);
                Object obj = kKey(object);
                this.ordered.remove(0);
                this.unique.remove(obj);
                return object;
            }
        }
        return null;
    }

    /**
     * Put the new object in Array
     *
     * @param obj Object to put in the array
     */
    public void put(Object obj) {
        // validate
        if ( obj == null ) {
            return;
        }
        synchronized(this) {
            // uniquing
            Object object = kKey(obj);
            // keep complexity somewhat linear
            if (!this.unique.contains(object)) {
                this.unique.add(object);
                this.ordered.add(obj);
                // Order is restored lazily on the next read rather than here.
                this.sortIfNeeded = true;
            }
        }
    }

    /**
     * Remove the object from the array
     *
     * @param anObject Object to remove
     */
    public boolean remove(Object anObject) {
        // validate
        if ( anObject == null ) {
            return false;
        }
        // notice that we synchronize on 'this'
        // it is important to do it on the outer instance
        synchronized (this) {
            // uniquing
            Object object = kKey(anObject);
            // keep complexity somewhat linear
            if (this.unique.contains(object)) {
                this.unique.remove(object);
                this.ordered.remove(anObject);
                return true;
            } else {
                return false;
            }
        }
    }

    public void removeAllObjects() {
        synchronized (this) {
            this.unique.clear();
            this.ordered.clear();
        }
    }

    /**
     * Remove the objects in the array from the array
     *
     * @param objects Array of objects to remove
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void removeObjectsInArray(ArrayList objects) {
        // validate
        if ( objects == null ) {
            return;
        }
        // notice that we synchronize on 'this'
        // it is important to do it on the outer instance
        synchronized(this) {
            for (Object anObject : (ArrayList<Object>) objects) {
                // uniquing
                Object object = kKey(anObject);
                // keep complexity somewhat linear
                if (this.unique.contains(object)) {
                    this.unique.remove(object);
                    this.ordered.remove(anObject);
                }
            }
        }
    }

    /**
     * Does not mark the list unsorted, so a new comparator takes effect only after the next
     * insert.
     */
    public void setComparator(Comparator<? super E> comparator) {
        this.comparator = comparator;
    }

    public Integer size() {
        synchronized(this) {
            return this.ordered.size();
        }
    }
}
