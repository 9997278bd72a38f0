/*
 * Carries one enterprise preference from JSON, identified by a server-side name such as
 * "pref_analytics", with a value and a lock flag. Two lazily built static tables translate between
 * server names and local preference keys in both directions. apply looks up the local key,
 * converts the JSON value to the type and scale that key stores, writes it to the preferences
 * manager and, for most keys, posts a prefs-updated notification naming that key so listeners can
 * refresh.
 */
package objects;

import static managers.CanaryCoreNotificationService.kNotificationPrefsUpdated;
import static managers.CanaryCoreNotificationService.kNotifications;
import static managers.pgp.CanaryCorePGPManager.kPGP;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_COMPOSE_SUGGESTIONS;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_CRYPT;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_REMEMBER_KEY_PASSWORD;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_REMOTE_CONTENT;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_TRACK_MESSAGE;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_USE_ANALYTICS;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS;
import static managers.preferences.CanaryCorePreferencesManager.kPreferences;
import static shared.CCAnalyticsManager.kAnalytics;
import static shared.CCNotificationsManager.kNotifier;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CCEnterprisePreference extends CCEnterpriseObject {
    /**
     * Server name to local key; built once by keyToPrefMap().
     */
    public static JSONObject keyToPrefMap = null;
    /**
     * Local key to server name; the inverse of keyToPrefMap, built on first use.
     */
    public static JSONObject prefToKeyMap = null;

    public CCEnterprisePreference(final JSONObject json) {
        super(json);
    }

    /**
     * Takes a local preference key and returns its server-side name.
     */
    public static String getKeyForPref(final String key) {
        return CCNullSafety.getJSONString(CCEnterprisePreference.prefToKeyMap(), key);
    }

    /**
     * Takes a server-side name and returns the local key it maps to; apply returns early when this
     * lookup yields null.
     */
    public static String getPrefForKey(final String key) {
        return CCNullSafety.getJSONString(CCEnterprisePreference.keyToPrefMap(), key);
    }

    /**
     * Synchronized so that concurrent first calls build the table only once.
     */
    public static synchronized JSONObject keyToPrefMap() {
        if (keyToPrefMap != null) {
            return keyToPrefMap;
        }

        keyToPrefMap = new JSONObject();
        try {
            keyToPrefMap.put("pref_remote_content", KEY_PREFS_REMOTE_CONTENT);
            keyToPrefMap.put("pref_cloud_sync", KEY_PREFS_FIRESTORE_SYNC);
            keyToPrefMap.put("pref_notifications_type", KEY_PREFS_USE_SERVER_NOTIFS);
            keyToPrefMap.put("pref_save_key_password", KEY_PREFS_REMEMBER_KEY_PASSWORD);
            keyToPrefMap.put("pref_analytics", KEY_PREFS_USE_ANALYTICS);
            keyToPrefMap.put("pref_read_receipts", KEY_PREFS_TRACK_MESSAGE);
            keyToPrefMap.put("pref_secure_send", KEY_PREFS_CRYPT);
            keyToPrefMap.put("pref_pgp", KEY_PREFS_PGP_MANAGEMENT);
            keyToPrefMap.put("pref_encryption_preferred_mode", KEY_PREFS_CRYPT_OR_PGP_DEFAULT);
            keyToPrefMap.put("pref_compose_suggestions", KEY_PREFS_COMPOSE_SUGGESTIONS);
            // pref_cloud_sync and pref_cross_device_sync both map to the sync key, so either
            // server name sets the same local preference.
            keyToPrefMap.put("pref_cross_device_sync", KEY_PREFS_FIRESTORE_SYNC);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return keyToPrefMap;
    }

    public static synchronized JSONObject prefToKeyMap() {
        if (prefToKeyMap != null) {
            return prefToKeyMap;
        }

        prefToKeyMap = new JSONObject();
        // Built from keyToPrefMap's entries; since two names share the sync key, the inverse keeps
        // only the one iterated last for that key.
        Iterator<String> iterator = keyToPrefMap().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                prefToKeyMap.put(CCNullSafety.getJSONString(keyToPrefMap(), key), key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return prefToKeyMap;
    }

    public void apply() {
        final String key = this.prefKey();
        // Server names with no local key are ignored.
        if (key == null) return;

        if (key.equals(KEY_PREFS_REMOTE_CONTENT)) {
            // Each branch casts value() to the type its key stores, so the JSON value must be a
            // Boolean or Integer as appropriate or the cast throws ClassCastException.
            kPreferences().setBool(KEY_PREFS_REMOTE_CONTENT, (boolean) this.value());
            kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_REMOTE_CONTENT);

        } else if (key.equals(KEY_PREFS_PGP_MANAGEMENT)) {
            if ((boolean) this.value()) {
                // The notification is posted from the first callback passed to setState; the
                // second callback does nothing.
                kPGP().setState(1, () -> kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_PGP_MANAGEMENT), () -> {
                });
            } else {
                kPGP().setState(0, () -> kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_PGP_MANAGEMENT), () -> {
                });
            }

        } else if (key.equals(KEY_PREFS_USE_SERVER_NOTIFS)) {
            // Stored inverted: a server value of 0 is saved as 1, and 1 as 0.
            final int value = 1 - (int) this.value();
            kPreferences().setInteger(KEY_PREFS_USE_SERVER_NOTIFS, value);
            // Runs after the new value is stored so validation sees it.
            kNotifier().validateNotifications();
            kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_USE_SERVER_NOTIFS);

        } else if (key.equals(KEY_PREFS_REMEMBER_KEY_PASSWORD)) {
            // Saved without posting a notification.
            kPreferences().setInteger(KEY_PREFS_REMEMBER_KEY_PASSWORD, (int) this.value());

        } else if (key.equals(KEY_PREFS_CRYPT)) {
            kPreferences().setBool(KEY_PREFS_CRYPT, (boolean) this.value());
            kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_CRYPT);

        } else if (key.equals(KEY_PREFS_USE_ANALYTICS)) {
            kPreferences().setBool(KEY_PREFS_USE_ANALYTICS, (boolean) this.value());
            // Validated after storing so analytics reads the new setting.
            kAnalytics().validate();
            kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_USE_ANALYTICS);

        } else if (key.equals(KEY_PREFS_TRACK_MESSAGE)) {
            kPreferences().setBool(KEY_PREFS_TRACK_MESSAGE, (boolean) this.value());
            kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_TRACK_MESSAGE);

        } else if (key.equals(KEY_PREFS_CRYPT_OR_PGP_DEFAULT)) {
            // The server value is zero-based while the stored value is one higher: 0 is saved as
            // 1, 1 as 2.
            kPreferences().setInteger(KEY_PREFS_CRYPT_OR_PGP_DEFAULT, (int) this.value() + 1);
            kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_CRYPT_OR_PGP_DEFAULT);

        } if (key.equals(KEY_PREFS_COMPOSE_SUGGESTIONS)) {
            kPreferences().setBool(KEY_PREFS_COMPOSE_SUGGESTIONS, (boolean) this.value());
            kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_COMPOSE_SUGGESTIONS);

        } else if (key.equals(KEY_PREFS_FIRESTORE_SYNC)) {
            kPreferences().setBool(KEY_PREFS_FIRESTORE_SYNC, (boolean) this.value());
            kNotifications().postNotification(kNotificationPrefsUpdated, KEY_PREFS_FIRESTORE_SYNC);

        }
    }

    public boolean enforce() {
        // Whether the server locks this preference, read from "lock".
        return CCNullSafety.getJSONBool(this.json, "lock");
    }

    public String key() {
        return CCNullSafety.getJSONString(this.json, "key");
    }

    @Override
    public String objectId() {
        return this.key();
    }

    /**
     * Derived from the server name held in "key".
     */
    public String prefKey() {
        return CCEnterprisePreference.getPrefForKey(this.key());
    }

    public int prefModseq() {
        // Read from the JSON, separate from the inherited public modseq field.
        return CCNullSafety.getJSONInt(this.json, "modseq");
    }

    public Object value() {
        return CCNullSafety.getObjectFromJSON(this.json, "value");
    }
}
