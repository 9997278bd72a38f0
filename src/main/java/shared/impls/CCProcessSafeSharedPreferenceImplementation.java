/*
 * Declares typed get and put calls by key, with defaults on reads, plus single, batch and full
 * removal, key listing and creation by name. The class is concrete, so it can be instantiated, but
 * each call throws RuntimeException except ensureDefaultInt.
 */
package shared.impls;

import java.util.ArrayList;

public class CCProcessSafeSharedPreferenceImplementation {

    public void applyForSync() {
        throw new RuntimeException("Stub!!");
    }

    public CCProcessSafeSharedPreferenceImplementation createSharedPreference(String name) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Its body is empty, so calling it has no effect.
     */
    public void ensureDefaultInt(String key, int first){

    }

    public ArrayList<String> getAllKeys() {
        throw new RuntimeException("Stub!!");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Takes a float default but is declared to return a double.
     */
    public double getFloat(String key, float defaultValue) {
        throw new RuntimeException("Stub!!");
    }

    public int getInt(String key, int defaultValue) {
        throw new RuntimeException("Stub!!");
    }

    public long getLong(String key, long defaultValue) {
        throw new RuntimeException("Stub!!");
    }

    public String getString(String key, String defaultValue) {
        throw new RuntimeException("Stub!!");
    }

    public void putBoolean(String key, boolean value) {
        throw new RuntimeException("Stub!!");
    }

    public void putFloat(String key, float value) {
        throw new RuntimeException("Stub!!");
    }

    public void putInt(String key, int value) {
        throw new RuntimeException("Stub!!");
    }

    public void putLong(String key, long value) {
        throw new RuntimeException("Stub!!");
    }

    public void putString(String key, String value) {
        throw new RuntimeException("Stub!!");
    }

    public void remove(String key) {
        throw new RuntimeException("Stub!!");
    }

    public void removeAll() {
        throw new RuntimeException("Stub!!");
    }

    public void removeForBatch(String key) {
        throw new RuntimeException("Stub!!");
    }

}
