/*
 * Provides one key-value store shared across processes. A 64-bit process gets MMKV and any other
 * process gets multi-process SharedPreferences. In a 64-bit process, initialize must run once
 * before open, because MMKV has to be initialized before any instance is opened; in a 32-bit
 * process initialize does nothing. Both backends open under the same kStoreId, so the MMKV
 * instance and the preference file share one name. Callers hold only the abstract type and never
 * see which backend they got, and each subclass method forwards to the matching backend call.
 */
package core.shared;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVLogLevel;

import java.util.Map;
import java.util.Set;

public abstract class CCMultiProcessStore {

    /**
     * Used both as the MMKV instance id and as the SharedPreferences file name, so changing it
     * leaves data stored under the old name unreachable.
     */
    private static final String kStoreId = "canary.multi.process";

    public static void initialize(Context context) {
        if (isMMKVSupported()) {
            MMKV.initialize(context);
            // After this call only warnings and errors from MMKV reach its log.
            MMKV.setLogLevel(MMKVLogLevel.LevelWarning);
        }
    }

    /**
     * The backend choice rests only on whether the current process is 64-bit, so a 32-bit process
     * gets PreferencesStore even on a 64-bit device.
     */
    public static boolean isMMKVSupported() {
        return android.os.Process.is64Bit();
    }

    public static CCMultiProcessStore open(Context context) {
        if (isMMKVSupported()) {
            // MULTI_PROCESS_MODE lets several processes open this same instance and see each
            // other's writes.
            MMKV store = MMKV.mmkvWithID(kStoreId, MMKV.MULTI_PROCESS_MODE);
            return new MMKVStore(store);
        } else {
            // The application context is kept, so the store does not keep an Activity or Service
            // alive.
            return new PreferencesStore(context.getApplicationContext());
        }
    }

    public abstract String[] allKeys();
    public abstract void clear();
    public abstract boolean contains(String key);
    public abstract boolean getBoolean(String key, boolean defaultValue);
    public abstract float getFloat(String key, float defaultValue);
    public abstract int getInt(String key, int defaultValue);
    public abstract long getLong(String key, long defaultValue);
    public abstract String getString(String key, String defaultValue);
    /**
     * Copies each entry of the given preferences into this store; keys already present but absent
     * from the source are left as they are.
     */
    public abstract void importFromSharedPreferences(SharedPreferences preferences);
    public abstract void putBoolean(String key, boolean value);
    public abstract void putFloat(String key, float value);
    public abstract void putInt(String key, int value);
    public abstract void putLong(String key, long value);
    public abstract void putString(String key, String value);
    public abstract void remove(String key);

    /**
     * A thin adapter: each method passes its arguments straight to MMKV and returns MMKV's result
     * unchanged.
     */
    private static final class MMKVStore extends CCMultiProcessStore {

        private final MMKV mmkv;

        MMKVStore(MMKV mmkv) {
            this.mmkv = mmkv;
        }

        @Override
        public String[] allKeys() {
            return mmkv.allKeys();
        }

        @Override
        public void clear() {
            mmkv.clear();
        }

        @Override
        public boolean contains(String key) {
            return mmkv.contains(key);
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return mmkv.getBoolean(key, defaultValue);
        }

        @Override
        public float getFloat(String key, float defaultValue) {
            return mmkv.getFloat(key, defaultValue);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return mmkv.getInt(key, defaultValue);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return mmkv.getLong(key, defaultValue);
        }

        @Override
        public String getString(String key, String defaultValue) {
            return mmkv.getString(key, defaultValue);
        }

        @Override
        public void importFromSharedPreferences(SharedPreferences preferences) {
            mmkv.importFromSharedPreferences(preferences);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            mmkv.putBoolean(key, value);
        }

        @Override
        public void putFloat(String key, float value) {
            mmkv.putFloat(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            mmkv.putInt(key, value);
        }

        @Override
        public void putLong(String key, long value) {
            mmkv.putLong(key, value);
        }

        @Override
        public void putString(String key, String value) {
            mmkv.putString(key, value);
        }

        @Override
        public void remove(String key) {
            mmkv.remove(key);
        }
    }

    /**
     * An adapter over SharedPreferences. Each write uses commit, so it is on disk before the call
     * returns; the boolean that commit returns is discarded.
     */
    private static final class PreferencesStore extends CCMultiProcessStore {

        private final Context context;

        PreferencesStore(Context context) {
            this.context = context;
        }

        /**
         * Fetched on every call rather than cached, because with MODE_MULTI_PROCESS the platform
         * checks the file for changes made by other processes each time getSharedPreferences is
         * called.
         */
        private SharedPreferences preferences() {
            return context.getSharedPreferences(kStoreId, Context.MODE_MULTI_PROCESS);
        }

        @Override
        public String[] allKeys() {
            // Keys come from a snapshot returned by getAll, so an empty store yields a zero-length
            // array.
            return preferences().getAll().keySet().toArray(new String[0]);
        }

        @Override
        public void clear() {
            preferences().edit().clear().commit();
        }

        @Override
        public boolean contains(String key) {
            return preferences().contains(key);
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return preferences().getBoolean(key, defaultValue);
        }

        @Override
        public float getFloat(String key, float defaultValue) {
            return preferences().getFloat(key, defaultValue);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return preferences().getInt(key, defaultValue);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return preferences().getLong(key, defaultValue);
        }

        @Override
        public String getString(String key, String defaultValue) {
            return preferences().getString(key, defaultValue);
        }

        @Override
        public void importFromSharedPreferences(SharedPreferences preferences) {
            // All entries go through one editor and a single commit, so the copy is written in one
            // step rather than key by key.
            SharedPreferences.Editor editor = preferences().edit();

            // Entries are copied by runtime type; a value of any type other than the six checked
            // below is skipped without error.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if (value instanceof String) {
                    editor.putString(key, (String)value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer)value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long)value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean)value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float)value);
                } else if (value instanceof Set) {
                    // SharedPreferences holds only string sets, so a Set value read from another
                    // SharedPreferences is treated as a set of strings.
                    editor.putStringSet(key, (Set<String>)value);
                }
            }

            editor.commit();
        }

        @Override
        public void putBoolean(String key, boolean value) {
            preferences().edit().putBoolean(key, value).commit();
        }

        @Override
        public void putFloat(String key, float value) {
            preferences().edit().putFloat(key, value).commit();
        }

        @Override
        public void putInt(String key, int value) {
            preferences().edit().putInt(key, value).commit();
        }

        @Override
        public void putLong(String key, long value) {
            preferences().edit().putLong(key, value).commit();
        }

        @Override
        public void putString(String key, String value) {
            preferences().edit().putString(key, value).commit();
        }

        @Override
        public void remove(String key) {
            preferences().edit().remove(key).commit();
        }
    }
}
