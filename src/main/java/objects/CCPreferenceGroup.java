/*
 * Scopes preference names under a path and username and caches stored values in memory. Each name
 * maps once to a full key, memoized in keys. Reads go through objectForPref, which serves from
 * cache or loads from the preferences manager and caches non-null results. Writes and removals
 * update cache and store together, and the typed getters return false or 0 when nothing is stored.
 */
package objects;

import java.util.concurrent.ConcurrentHashMap;

import managers.preferences.CanaryCorePreferencesManager;

import shared.CCLog;

public class CCPreferenceGroup {

    private static String TAG = "[Prefs]";
    /**
     * The path prefix of the stored keys
     */
    public String path;
    /**
     * The user name part of the stored keys
     */
    public String username;
    /**
     * A concurrent hashmap mapping preference names to their full stored keys
     */
    public ConcurrentHashMap<String, String> keys;
    /**
     * A concurrent hashmap containing cached elements from the data store.
     */
    public ConcurrentHashMap cache;

    public CCPreferenceGroup(String path, String username) {
        this.path = path;
        this.username = username;

        keys = new ConcurrentHashMap<>();
        cache = new ConcurrentHashMap<>();
    }

    /**
     * The null probe comes first, so a missing pref returns false; a stored value that is not a
     * Boolean makes the cast throw.
     */
    public boolean boolForPref(String key) {
        if (key == null) { return false; }
        if (objectForPref(key, null) == null) { return false; }

        return (Boolean) objectForPref(key, false);
    }

    /**
     * Writes only when nothing is stored, so an existing value, even false or 0, is left
     * untouched.
     */
    public void ensureValue(Object value, String key) {
        if (key == null || value == null) { return; }

        if (!hasPref(key)) {
            setObject(value, key);
        }
    }

    public boolean hasPref(String key) {
        if (key == null) { return false; }

        return (objectForPref(key, null) != null);
    }

    public int integerForPref(String key) {
        if (key == null) { return 0; }
        if (objectForPref(key, null) == null) { return 0; }

        return (Integer) objectForPref(key, 0);
    }

    public String keyForPref(String key) {
        if (key == null) { return null; }

        // Example: path "acct", username "user1", key "theme" gives "acct|user1|theme".
        return path + "|" + username + "|" + key;
    }

    public long longIntForPref(String key) {
        if (key == null) { return 0; }
        if (objectForPref(key, null) == null) { return 0; }

        return (Long) objectForPref(key, 0);
    }

    /**
     * Synchronized with removePref and setObject so the key map, cache and store change together.
     * Null results and defaults are never cached, so a missing pref queries the manager on every
     * call.
     */
    public synchronized Object objectForPref(String key, Object defaultTo) {
        if (key == null) { return defaultTo; }

        String fullKey = keys.get(key);

        if (fullKey == null) {
            fullKey = keyForPref(key);
            keys.put(key, fullKey);
        }

        if (cache.get(fullKey) != null) { return cache.get(fullKey); }

        Object result = CanaryCorePreferencesManager.kPreferences().objectForKey(fullKey);

        if (result != null) { cache.put(fullKey, result); }

        return (result != null ? result : defaultTo);
    }

    public synchronized void removePref(String key) {
        if (key == null) { return; }

        String fullKey = keys.get(key);

        if (fullKey == null) {
            fullKey = keyForPref(key);
            keys.put(key, fullKey);
        }

        // The cache entry goes first, so a later read cannot return the removed value from memory.
        cache.remove(fullKey);
        CanaryCorePreferencesManager.kPreferences().removeKey(fullKey);

        CCLog.v(TAG, path + "[Prefs][Remove] " + fullKey);
    }

    public synchronized void setObject(Object obj, String key) {
        if (key == null || obj == null) { return; }

        String fullKey = keys.get(key);

        if (fullKey == null) {
            fullKey = keyForPref(key);
            keys.put(key, fullKey);
        }

        cache.put(fullKey, obj);
        CanaryCorePreferencesManager.kPreferences().setObject(fullKey, obj);

        CCLog.v(TAG, path + "[Prefs][Set] " + fullKey + ": " + obj.toString());
    }
}
