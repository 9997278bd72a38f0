// Stand-in for Tray (net.grandcentrix.tray.AppPreferences): the app's Tray preferences, text values by
// key, kept in a SharedPreferences file of their own.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.grandcentrix.tray.core.TrayItem;

public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Tray itself keeps these values in a database behind its own ContentProvider, not in a
        // SharedPreferences file.
        preferences = context.getSharedPreferences("tray.app_preferences", Context.MODE_PRIVATE);
    }

    public Collection<TrayItem> getAll() {
        Collection<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            items.add(new TrayItem(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return items;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean clear() {
        return preferences.edit().clear().commit();
    }
}
