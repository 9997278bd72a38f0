/*
 * Wraps Android SharedPreferences behind the shared preference interface and routes every read and
 * write through one SerialExecutor. Reads block through executeSync and return their result.
 * Writes are queued with executeAsync and each one applies itself. The exception is
 * removeForBatch, which only stages a removal for applyForSync to apply later. When built without
 * a SharedPreferences object, every read returns its default and every write does nothing.
 */
package core.shared;

import android.content.Context;
import android.content.SharedPreferences;

import async.SerialExecutor;

import core.managers.CanaryCoreContextManager;

import java.util.ArrayList;

import shared.impls.CCSharedPreferenceImplementation;

public class CCSharedPreferenceAndroid extends CCSharedPreferenceImplementation {

    /**
     * Each instance has its own executor, including every instance made by createSharedPreference.
     */
    private SerialExecutor serialExecutor = new SerialExecutor();
    private SharedPreferences pref;
    /**
     * One editor is created and reused for every write, so all writes share its pending changes.
     * Any later put's apply therefore also commits removals already staged by removeForBatch.
     */
    private SharedPreferences.Editor editor;

    public CCSharedPreferenceAndroid() {
    }

    /**
     * A null pref leaves both pref and editor null, which puts the instance into the do-nothing
     * mode.
     */
    public CCSharedPreferenceAndroid(SharedPreferences pref) {
        this();
        this.pref = pref;
        if (pref != null) {
            editor = pref.edit();
        }

    }

    @Override
    public void applyForSync() {
        if (editor != null) {
            // Blocks the caller through executeSync on the same executor the writes use. The apply
            // call itself writes to disk in the background.
            serialExecutor.executeSync(() -> {
                editor.apply();
                return null;
            });
        }
    }

    @Override
    public CCSharedPreferenceImplementation createSharedPreference(String name) {
        // MODE_PRIVATE limits the file to this app. Asking again with the same name opens the same
        // stored data.
        SharedPreferences pref = CanaryCoreContextManager.kApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        return new CCSharedPreferenceAndroid(pref);
    }

    @Override
    public ArrayList<String> getAllKeys() {
        if (this.pref != null) {
            // The key set is copied into a new list, so later changes to the preferences do not
            // alter the returned list.
            return this.serialExecutor.executeSync(() -> new ArrayList<>(this.pref.getAll().keySet()));
        }
        return new ArrayList<>();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (this.pref != null) {
            return this.serialExecutor.executeSync(() -> this.pref.getBoolean(key, defaultValue));
        }
        return defaultValue;
    }

    @Override
    public double getFloat(String key, float defaultValue) {
        if (this.pref != null) {
            return this.serialExecutor.executeSync(() -> this.pref.getFloat(key, defaultValue));
        }
        return defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (this.pref != null) {
            return this.serialExecutor.executeSync(() -> this.pref.getInt(key, defaultValue));
        }
        return defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        if (this.pref != null) {
            return this.serialExecutor.executeSync(() -> this.pref.getLong(key, defaultValue));
        }
        return defaultValue;
    }

    @Override
    public SharedPreferences getPref() {
        return this.pref;
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (this.pref != null) {
            return this.serialExecutor.executeSync(() -> this.pref.getString(key, defaultValue));
        }
        return defaultValue;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        if (this.editor != null) {
            this.serialExecutor.executeAsync(() -> this.editor.putBoolean(key, value).apply());
        }
    }

    @Override
    public void putFloat(String key, float value) {
        if (this.editor != null) {
            this.serialExecutor.executeAsync(() -> this.editor.putFloat(key, value).apply());
        }
    }

    @Override
    public void putInt(String key, int value) {
        if (this.editor != null) {
            this.serialExecutor.executeAsync(() -> this.editor.putInt(key, value).apply());
        }
    }

    @Override
    public void putLong(String key, long value) {
        if (this.editor != null) {
            this.serialExecutor.executeAsync(() -> this.editor.putLong(key, value).apply());
        }
    }

    @Override
    public void putString(String key, String value) {
        if (this.editor != null) {
            this.serialExecutor.executeAsync(() -> this.editor.putString(key, value).apply());
        }
    }

    @Override
    public void remove(String key) {
        if (this.editor != null) {
            this.serialExecutor.executeAsync(() -> this.editor.remove(key).apply());
        }
    }

    @Override
    public void removeAll() {
        if (this.editor != null) {
            this.serialExecutor.executeAsync(() -> this.editor.clear().apply());
        }
    }

    // Removal is only staged on the editor; applyForSync() commits the batch.
    @Override
    public void removeForBatch(String key) {
        if (this.editor != null) {
            this.serialExecutor.executeAsync(() -> this.editor.remove(key));
        }
    }
}
