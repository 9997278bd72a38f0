/*
 * Abstract base declaring a key-value store API: typed getters and setters by String key for
 * boolean, float, int, long, String and string-set values, plus remove and clear.
 */
package shared.impls;

import java.util.Set;

public abstract class CCKeyChainImplementation
{
    /**
     * Declared synchronized, as is remove(), so on one instance these two calls cannot run at the
     * same time.
     */
    synchronized public void clear()
    {
        throw new RuntimeException("Stub!");
    }

    public boolean getBoolean(String key) {
        throw new RuntimeException("Stub!");
    }

    public float getFloat(String key) {
        throw new RuntimeException("Stub!");
    }

    public int getInt(String key) {
        throw new RuntimeException("Stub!");
    }

    public long getLong(String key)
    {
        throw new RuntimeException("Stub!");
    }

    public String getString(String key)
    {
        throw new RuntimeException("Stub!");
    }

    public Set<String> getStringSet(String key)
    {
        throw new RuntimeException("Stub!");
    }

    public void putBoolean(String key, boolean value) {
        throw new RuntimeException("Stub!");
    }

    public void putFloat(String key, float value)
    {
        throw new RuntimeException("Stub!");
    }

    public void putInt(String key, int value)
    {
        throw new RuntimeException("Stub!");
    }

    public void putLong(String key, long value)
    {
        throw new RuntimeException("Stub!");
    }

    public void putString(String key, String value)
    {
        throw new RuntimeException("Stub!");
    }

    public void putStringSet(String key, Set<String> values)
    {
        throw new RuntimeException("Stub!");
    }

    synchronized public void remove(String key)
    {
        throw new RuntimeException("Stub!");
    }
}
