/*
 * Gathers device-identity attributes, attaches them to Firebase Crashlytics and Analytics, and
 * supplies identifiers for purchases. deviceInfo builds a size-capped, insertion-ordered map from
 * the stored device ID, build constants and the package manager. update pushes that map to
 * Crashlytics and Analytics, then asynchronously fetches the Analytics app instance ID and caches
 * it in appInstanceID, prompting an Android purchase manager to sync when the ID changes.
 * installIDForPurchases lazily loads or creates a per-install ID file and caches it for the
 * process.
 */
package core.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import core.managers.CanaryCoreContextManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import managers.preferences.CanaryCorePreferencesManager;

import shared.CCLog;
import shared.CCPurchaseManager;
import shared.impls.CCPurchaseManagerImplementation;

/// Device identity for Firebase Crashlytics, Analytics and purchases on Android.
public final class CCDeviceIdentityAndroid {
  private CCDeviceIdentityAndroid() {}

  public static final String PLATFORM = "Android";

  private static final String TAG = "[Firebase]";

  // Firebase Analytics app instance ID; null until update() has fetched one.
  private static volatile String appInstanceID = null;

  public static String appInstanceIDForPurchases() {
    // Hands the analytics opt-in preference and the cached instance ID to appInstanceIDToSend. The
    // ID stays null until update's success listener has run.
    return CCPurchaseManagerImplementation.appInstanceIDToSend(
        CanaryCorePreferencesManager.kPreferences()
            .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_ANALYTICS),
        appInstanceID);
  }

  /// Language tag of the app's current configuration locale.
  private static String appLanguage(Context context) {
    if (context == null) return null;
    // Takes the first locale of the app's configuration, which can differ from the JVM default
    // locale used for the "locale" key.
    Locale top = context.getResources().getConfiguration().getLocales().get(0);
    return top != null ? top.toLanguageTag() : null;
  }

  /// Device-identity attributes, or null when no device ID is stored. Values are
  /// clamped to 100 chars.
  public static Map<String, String> deviceInfo() {
    String deviceId = CanaryCorePreferencesManager.kPreferences()
        .stringForKey(CanaryCorePreferencesManager.KEY_PREFS_DEVICE_ID);
    // With no stored device ID there is no identity at all, and update then skips every Firebase
    // call.
    if (deviceId == null || deviceId.isEmpty()) return null;

    Context context = CanaryCoreContextManager.kApplicationContext();
    // LinkedHashMap keeps this insertion order for the Crashlytics keys. put drops null or empty
    // values, so a null context omits bundle_id, distribution and app_language.
    LinkedHashMap<String, String> info = new LinkedHashMap<>();
    put(info, "device_id", deviceId);
    put(info, "platform", PLATFORM);
    put(info, "app_version", "4.19");
    put(info, "app_build", String.valueOf(469));
    put(info, "bundle_id", context != null ? context.getPackageName() : null);
    put(info, "os_version", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    put(info, "device_model", deviceModel());
    put(info, "distribution", distributionChannel(context));
    put(info, "locale", Locale.getDefault().toLanguageTag());
    put(info, "app_language", appLanguage(context));
    return Collections.unmodifiableMap(info);
  }

  private static String deviceModel() {
    String make = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
    String model = Build.MODEL != null ? Build.MODEL : "";
    // Avoids repeating the maker when the model already starts with it, ignoring case. Make "X"
    // with model "x-100" gives "x-100", and make "X" with model "Y2" gives "X Y2". An empty make
    // always matches, so only the model is returned.
    if (model.toLowerCase(Locale.ROOT).startsWith(make.toLowerCase(Locale.ROOT))) {
      return model.trim();
    }
    return (make + " " + model).trim();
  }

  /// Where the APK came from, based on the installer package name. "play" = Google Play,
  /// "sideload" when no installer is known.
  private static String distributionChannel(Context context) {
    if (context == null) return null;
    try {
      PackageManager packageManager = context.getPackageManager();
      String installer;
      // getInstallSourceInfo exists from API 30 (R); older releases only offer the deprecated
      // getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        installer = packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
      } else {
        //noinspection deprecation
        installer = packageManager.getInstallerPackageName(context.getPackageName());
      }
      if (installer == null || installer.isEmpty()) return "sideload";
      if (installer.equals("com.android.vending")) return "play";
      return installer;
    } catch (Exception ex) {
      CCLog.e(TAG, "Installer not available: " + ex.getMessage());
      // Errors such as an unknown package name are treated like an unknown installer.
      return "sideload";
    }
  }

  /// Per-install ID, stored in the no-backup files directory.
  private static volatile String installID = null;
  private static final String INSTALL_ID_FILE = "canary_paid_install_id";

  public static String installIDForPurchases() {
    String cached = installID;
    if (cached != null) return cached;
    // Double-checked locking: the volatile read above skips the lock once an ID is cached, and
    // this second check stops two threads from each creating a file.
    synchronized (CCDeviceIdentityAndroid.class) {
      if (installID != null) return installID;
      try {
        File file = new File(CanaryCoreContextManager.kApplicationContext().getNoBackupFilesDir(), INSTALL_ID_FILE);
        // Stored content is trimmed, so a trailing newline still passes the 1 to 100 character
        // check of letters, digits, underscore and hyphen. A fresh 36-character random UUID string
        // always passes it.
        String uuid = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        // Accept any stored ID made of safe characters; otherwise generate and store a new UUID.
        if (uuid == null || !uuid.matches("[0-9A-Za-z_-]{1,100}")) {
          uuid = UUID.randomUUID().toString();
          Files.write(file.toPath(), uuid.getBytes(StandardCharsets.UTF_8));
        }
        installID = uuid;
        return installID;
      } catch (Exception ex) {
        CCLog.e(TAG, "install ID: " + ex);
        // Failures, including a null context or an unwritable file, return null and leave
        // installID unset, so the next call tries again.
        return null;
      }
    }
  }

  private static void put(Map<String, String> info, String key, String value) {
    if (value == null || value.isEmpty()) return;
    // Values over 100 characters keep only their first 100; a 130-character string stores
    // characters 0 to 99.
    info.put(key, value.length() > 100 ? value.substring(0, 100) : value);
  }

  /// Attach device identity to Firebase Crashlytics reports and Analytics.
  public static void update() {
    Map<String, String> info;
    try {
      info = deviceInfo();
    } catch (Exception ex) {
      CCLog.e(TAG, "Device identity not available: " + ex.getMessage());
      return;
    }
    if (info == null) return;

    String deviceId = info.get("device_id");

    // Crashlytics: user ID and custom keys
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    crashlytics.setUserId(deviceId);

    CustomKeysAndValues.Builder keys = new CustomKeysAndValues.Builder();
    for (Map.Entry<String, String> entry : info.entrySet()) {
      keys.putString(entry.getKey(), entry.getValue());
    }
    keys.putBoolean("analytics_enabled",
        CanaryCorePreferencesManager.kPreferences()
            .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_ANALYTICS));
    crashlytics.setCustomKeys(keys.build());

    // Analytics — correlates Analytics events with Crashlytics reports for the same device
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext());
    // The listener runs later, after the synchronous user ID and property calls below, and it
    // ignores null or empty IDs.
    analytics.getAppInstanceId().addOnSuccessListener(id -> {
      if (id == null || id.isEmpty()) return;
      boolean wasKnown = id.equals(appInstanceID);
      appInstanceID = id;
      FirebaseCrashlytics.getInstance().setCustomKey("ga_app_instance_id", id);
      // Let the purchase manager sync when the app instance ID changed.
      CCPurchaseManagerImplementation pm = CCPurchaseManager.kPurchaseIfCreated();
      // Syncs only on a new or changed ID, and only when kPurchaseIfCreated returns the Android
      // purchase manager.
      if (!wasKnown && pm instanceof CanaryCorePurchaseManagerAndroid) {
        ((CanaryCorePurchaseManagerAndroid) pm).syncAppInstanceID();
      }
    });
    analytics.setUserId(deviceId);
    analytics.setUserProperty("deviceID", deviceId);
    analytics.setUserProperty("platform", PLATFORM);

    CCLog.d(TAG, "Device identity set: " + deviceId + " " + info.get("os_version")
        + " (" + info.get("device_model") + ") " + info.get("app_build") + " " + info.get("distribution"));
  }
}
