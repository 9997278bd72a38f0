/*
 * Maps string keys to values while remembering the order in which each key was first added, with a
 * HashMap for lookup and a list of keys for position. Every method synchronizes on the instance,
 * so the two collections change together. A null key is ignored on put and reported as absent on
 * lookup.
 */
package classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import objects.CCNullSafety;

public class CCOrderedDictionary<T>
{
    private HashMap<String, T> objects;
    private ArrayList<String> orderedKeys;
    
    public CCOrderedDictionary() {
        orderedKeys = new ArrayList<>();
        objects = new HashMap<>();
    }
    
    public synchronized boolean containsKey(final String key) {
        if (key == null) {
            return false;
        }
        return objects.containsKey(key);
    }
    
    /**
     * Finds the key at that position, then looks up its value.
     */
    public synchronized T get(final int aKey) {
        return this.get(CCNullSafety.getList(orderedKeys, aKey));
    }
    
    public synchronized T get(final String aKey) {
        return CCNullSafety.getMap(objects, aKey);
    }
    
    /**
     * Returns a copy, so later changes to the dictionary do not show in it.
     */
    public synchronized List<String> keys() {
        return (List)orderedKeys.clone();
    }
    
    public synchronized void put(final String aKey, final T anObject) {
        if (aKey == null) {
            return;
        }
        // Putting an existing key replaces its value but keeps its original position.
        if (!objects.containsKey(aKey)) {
            orderedKeys.add(aKey);
        }
        CCNullSafety.putMap(objects, aKey, anObject);
    }
    
    public synchronized void remove(final int aKey) {
        this.remove(CCNullSafety.getList(orderedKeys, aKey));
    }
    
    public synchronized void remove(final String aKey) {
        if (aKey != null && objects.containsKey(aKey)) {
            objects.remove(aKey);
            // Removal from the key list is a linear search.
            orderedKeys.remove(aKey);
        }
    }
    
    public synchronized int size() {
        return orderedKeys.size();
    }
    
    @Override
    public synchronized String toString() {
        return objects.toString();
    }
    
    /**
     * Follows the HashMap's iteration order, not the order of keys().
     */
    public synchronized List<T> values() {
        final ArrayList<T> array = new ArrayList<>();
        for (final T obj : objects.values()) {
            array.add(obj);
        }
        return array;
    }
    
    /**
     * Collects values by position, taking length positions from start.
     */
    public synchronized List<T> values(final int start, final int length) {
        final ArrayList<T> array = new ArrayList<>();
        for (int i = start; i < start + length; ++i) {
            CCNullSafety.putList(array, this.get(i));
        }
        return array;
    }
}
