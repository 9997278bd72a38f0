/*
 * Stores user preferences as keyed objects in a KeyValueDB named "Defaults" behind a lazily built
 * singleton. Each typed getter and setter goes through getObject() or setObject(), so those two
 * hold the null rules: a null key reads as null, and a null key or value is never written. To
 * clear a key, call removeObject(). The constructor also subscribes freeCache() to memory events.
 */
package managers;

import databases.KeyValueDB;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import objects.CCNullSafety;

import shared.impls.CCMemoryManagerImplementation;

public class CanaryCoreUserDefaults {

    private static volatile CanaryCoreUserDefaults mInstance;

    /**
     * Package-private and replaced by resetDB(), so code that keeps its own reference to it can
     * end up holding a closed database.
     */
    KeyValueDB db;

    private CanaryCoreUserDefaults() {
        db = KeyValueDB.dbWithName("Defaults");

        // Subscribe to memory events
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    private static CanaryCoreUserDefaults getInstance() {
        if (mInstance == null) { // check 1
            synchronized (CanaryCoreUserDefaults.class) {
                if (mInstance == null) // check 2
                    mInstance = new CanaryCoreUserDefaults();
            }
        }
        return mInstance;
    }

    public static CanaryCoreUserDefaults kDefaults() {
        return getInstance();
    }

    // base functions

    public void ensureObject(String key, Object object) {
        // Unlike registerDefaults(), this never overwrites a value that is already stored.
        if (key == null ||
                object == null) {
            return;
        }

        Object currentObj = this.db.getObject(key);
        // Only set if it isn't set yet
        if (currentObj == null) {
            setObject(key, object);
        }
    }

    public void freeCache(double level) {

    }

    public boolean getBool(String key) {
        return CCNullSafety.intToBool(CCNullSafety.ifNullThenDefault(getObject(key), false));
    }

    public Double getDouble(String key) {
        // A missing key reads as 0.0; a stored value of another type fails the cast with a
        // ClassCastException.
        return CCNullSafety.ifNullThenDefault((Double) getObject(key), 0.0);
    }

    public Float getFloat(String key) {
        return ((Float)getObject(key));
    }

    public Integer getInteger(String key) {
        return CCNullSafety.boolToInt(getObject(key));
    }

    public Long getLong(String key) {
        // Parses the stored value's text, so a stored Integer 42 or String "42" both give 42L;
        // non-numeric text throws NumberFormatException.
        Object obj = getObject(key);
        if (obj == null) {
            return 0L;
        }
        return Long.valueOf(obj.toString());
    }

    public Object getObject(String key) {
        return (key != null) ? this.db.getObject(key) : null;
    }

    public String getString(String key) {
        return ((String)getObject(key));
    }

    public URL getURL(String key) {
        return ((URL)getObject(key));
    }

    /**
     * Overwrites every given key, even ones already stored, and prints each pair to standard
     * output.
     */
    public void registerDefaults(ConcurrentHashMap<String, ?> dict) {
        for (Map.Entry<String, ?> entry : dict.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            System.out.println("Key: " + key + " values: " + value);
            setObject(key, value);
        }
    }

    public void removeObject(String key) {
        if (key != null) {
            this.db.delObject(key);
        }
    }

    /**
     * Closes the current database and opens a new one under the same name, so later calls go to
     * the reopened store.
     */
    public void resetDB() {
        db.close();
        db = null;
        db = KeyValueDB.dbWithName("Defaults");
    }

    public void setBool(String key, boolean value) {
        setObject(key, value);
    }

    public void setDouble(String key, Double value) {
        setObject(key, value);
    }

    public void setFloat(String key, Float value) {
        setObject(key, value);
    }

    public void setInteger(String key, Integer value) {
        setObject(key, value);
    }

    public void setLong(String key, Long value) {
        setObject(key, value);
    }

    public void setObject(String key, Object object) {
        // Because null values are dropped here, passing null cannot clear a key.
        if (key == null ||
                object == null) {
            return;
        }
        this.db.setObject(key, object);
    }

    public void setString(String key, String value) {
        setObject(key, value);
    }

    public void setURL(String key, URL url) {
        setObject(key, url);
    }

}
