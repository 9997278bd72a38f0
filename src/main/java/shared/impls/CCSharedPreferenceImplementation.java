/*
 * An abstract base for a key-value preference store in which every method throws a
 * RuntimeException, so a concrete subclass must override any method callers use. Getters take a
 * key and a default value, setters take a key and a value, and removal works per key, for all
 * keys, or through removeForBatch. createSharedPreference returns another instance typed as this
 * same abstract class.
 */
package shared.impls;

import java.util.ArrayList;

public abstract class CCSharedPreferenceImplementation {

    public void applyForSync() {
        throw new RuntimeException("Stub!!");
    }

    public CCSharedPreferenceImplementation createSharedPreference(String kCCPreference) {
        throw new RuntimeException("Stub!!");
    }

    public ArrayList<String> getAllKeys() {
        throw new RuntimeException("Stub!!");
    }

    public boolean getBoolean(String key, boolean defval) {
        throw new RuntimeException("Stub!!");
    }

    public double getFloat(String key, float defval) {
        throw new RuntimeException("Stub!!");
    }

    public int getInt(String key, int defval) {
        throw new RuntimeException("Stub!!");
    }

    public long getLong(String key, long defval) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Returns Object, so callers must cast to the concrete type the subclass provides.
     */
    public Object getPref() {
        throw new RuntimeException("Stub!!");
    }

    public String getString(String key, String defval) {
        throw new RuntimeException("Stub!!");
    }

    public void putBoolean(String key, boolean val) {
        throw new RuntimeException("Stub!!");
    }

    public void putFloat(String key, float val) {
        throw new RuntimeException("Stub!!");
    }

    public void putInt(String key, int val) {
        throw new RuntimeException("Stub!!");
    }

    public void putLong(String key, long val) {
        throw new RuntimeException("Stub!!");
    }

    public void putString(String key, String val) {
        throw new RuntimeException("Stub!!");
    }

    public void remove(String key) {
        throw new RuntimeException("Stub!!");
    }

    public void removeAll() {
        throw new RuntimeException("Stub!!");
    }

    public void removeForBatch(String string) {
        throw new RuntimeException("Stub!!");
    }
}
