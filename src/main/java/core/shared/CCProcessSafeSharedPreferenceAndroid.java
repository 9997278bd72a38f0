/*
 * Exposes the multi-process store through the shared preference interface and moves older data
 * into it on first use. The constructor that takes a store runs migrate from the app-group
 * SharedPreferences and from Tray preferences, unless the store already holds the migrated flag,
 * and then sets that flag. Reads go through serialExecutor.executeSync and return their value;
 * writes and removals go through executeAsync. The no-argument constructor leaves the store null,
 * and each method that checks for null then returns the default or an empty list, or does nothing.
 */
package core.shared;

import android.content.SharedPreferences;

import async.SerialExecutor;

import core.managers.CanaryCoreContextManager;

import java.util.ArrayList;
import java.util.Arrays;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.TrayItem;

import shared.CCSharedPreference;
import shared.impls.CCProcessSafeSharedPreferenceImplementation;

public class CCProcessSafeSharedPreferenceAndroid extends CCProcessSafeSharedPreferenceImplementation {

    /**
     * The key of the flag that marks migration as done. It lives alongside user keys, so it also
     * appears in getAllKeys.
     */
    private static final String migrated = "migrated";

    private CCMultiProcessStore processSafePref;
    private SerialExecutor serialExecutor = new SerialExecutor();

    public CCProcessSafeSharedPreferenceAndroid(CCMultiProcessStore pref) {
        this.processSafePref = pref;

        if (!processSafePref.contains(migrated)) {
            migrate();
            // The flag is written only after migrate returns, so a migration that throws runs
            // again on the next construction.
            processSafePref.putBoolean(migrated, true);
        }
    }

    public CCProcessSafeSharedPreferenceAndroid() { }

    public void migrate() {

        SharedPreferences trayPref = (SharedPreferences) CCSharedPreference.appGroupDefaults().getPref();
        if (trayPref != null) {
            processSafePref.importFromSharedPreferences(trayPref);
            // Cleared only after the import, so the old entries remain if importing throws.
            trayPref.edit().clear().apply();
        }

        // tray
        AppPreferences preferences = new AppPreferences(CanaryCoreContextManager.kApplicationContext());

        // Tray keeps values as strings, so each value's type is guessed in this order: an int,
        // then a floating-point number, then an exact boolean literal, and otherwise a string. For
        // example, "42" goes to putInt, "true" to putBoolean, and both "TRUE" and "abc" to
        // putString.
        for (TrayItem item : preferences.getAll()) {
            final String key = item.key();
            final String value = item.value();

            if (value == null) {
                continue;
            }

            try {

                Integer.parseInt(value);
                // These puts write to the store directly, not through serialExecutor, so the
                // migrated values are stored before the constructor sets the flag.
                put(key, Integer.parseInt(value));

            } catch (NumberFormatException nfe1) {

                try {

                    Double.parseDouble(value);
                    put(key, Double.parseDouble(value));

                } catch (NumberFormatException nfe2) {

                    if (value.equals("true") || value.equals("false")) {

                        put(key, Boolean.parseBoolean(value));

                    } else {
                        put(key, value);
                    }
                }
            }
        }

        // Tray data is cleared only after every item has been copied.
        preferences.clear();
    }

    /**
     * Routes the value by runtime type to the matching typed put. A null value, or a value of any
     * type other than String, Boolean, Integer, Long or Float, is ignored.
     */
    public void put(String key, Object value) {

        if (processSafePref == null) {
            return;
        }

        if (value instanceof String) {
            processSafePref.putString(key, (String) value);

        } else if (value instanceof Boolean) {
            processSafePref.putBoolean(key, (boolean) value);

        } else if (value instanceof Integer) {
            processSafePref.putInt(key, (int) value);

        } else if (value instanceof Long) {
            processSafePref.putLong(key, (long) value);

        } else if (value instanceof Float) {
            processSafePref.putFloat(key, (float) value);

        }
    }

    @Override
    public CCProcessSafeSharedPreferenceImplementation createSharedPreference(String appGroup) {
        // The appGroup argument is not used. Each call opens the same multi-process store and
        // wraps it in a new instance, which checks the migrated flag again.
        return new CCProcessSafeSharedPreferenceAndroid(CCMultiProcessStore.open(CanaryCoreContextManager.kApplicationContext()));
    }

    @Override
    public void ensureDefaultInt(String key, int val) {
        // Writes synchronously and only when the key is absent, so an existing value is kept even
        // if it differs from val.
        if (processSafePref != null) {
            if (!processSafePref.contains(key)) {
                processSafePref.putInt(key, val);
            }
        }
    }

    @Override
    public ArrayList<String> getAllKeys() {
        if (processSafePref != null) {
            return serialExecutor.executeSync(() -> {
                String[] array = processSafePref.allKeys();
                // Copied into a new ArrayList, so the caller gets a list it can modify.
                return new ArrayList<String>(Arrays.asList(array));
            });
        } else {
            return new ArrayList<String>();
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (processSafePref != null) {
            return serialExecutor.executeSync(() -> processSafePref.getBoolean(key, defaultValue));
        } else {
            return defaultValue;
        }
    }

    @Override
    public double getFloat(String key, float defaultValue) {
        if (processSafePref != null) {
            return serialExecutor.executeSync(() -> processSafePref.getFloat(key, defaultValue));
        } else {
            return defaultValue;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (processSafePref != null) {
            return serialExecutor.executeSync(() -> processSafePref.getInt(key, defaultValue));
        } else {
            return defaultValue;
        }
    }

    @Override
    public long getLong(String key, long defaultValue) {
        if (processSafePref != null) {
            return serialExecutor.executeSync(() -> processSafePref.getLong(key, defaultValue));
        } else {
            return defaultValue;
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (processSafePref != null) {
            return serialExecutor.executeSync(() -> processSafePref.getString(key, defaultValue));
        } else {
            return defaultValue;
        }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        if (processSafePref != null) {
            serialExecutor.executeAsync(() -> {
                processSafePref.putBoolean(key, value);
            });
        }
    }

    @Override
    public void putFloat(String key, float value) {
        if (processSafePref != null) {
            serialExecutor.executeAsync(() -> {
                processSafePref.putFloat(key, value);
            });
        }
    }

    @Override
    public void putInt(String key, int value) {
        if (processSafePref != null) {
            serialExecutor.executeAsync(() -> {
                processSafePref.putInt(key, value);
            });
        }
    }

    @Override
    public void putLong(String key, long value) {
        if (processSafePref != null) {
            serialExecutor.executeAsync(() -> {
                processSafePref.putLong(key, value);
            });
        }
    }

    @Override
    public void putString(String key, String value) {
        if (processSafePref != null) {
            serialExecutor.executeAsync(() -> {
                processSafePref.putString(key, value);
            });
        }
    }

    @Override
    public void remove(String key) {
        if (processSafePref != null) {
            serialExecutor.executeAsync(() -> {
                processSafePref.remove(key);
            });
        }
    }

    @Override
    public void removeAll() {
        if (processSafePref != null) {
            serialExecutor.executeAsync(() -> {
                processSafePref.clear();
            });
        }
    }

    /**
     * Works the same as remove: the removal is queued at once rather than held for a batch.
     */
    @Override
    public void removeForBatch(String key) {
        if (processSafePref != null) {
            serialExecutor.executeAsync(() -> {
                processSafePref.remove(key);
            });
        }
    }

    @Override
    public void applyForSync() {
    }
}
