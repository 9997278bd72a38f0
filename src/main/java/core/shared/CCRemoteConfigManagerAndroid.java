/*
 * Reads remote configuration values through Firebase Remote Config and copies them into analytics
 * user properties. The constructor sets a minimum fetch interval and bundled XML defaults, then
 * starts one fetch-and-activate. On success it refreshes preference, copilot and purchase state.
 * In either case it pushes every active key to analytics through onConfigChange. The typed getters
 * read straight from the Firebase instance, so before a fetch is activated they return the
 * defaults or values activated earlier.
 */
package core.shared;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.dallelin.android.R;

import managers.CanaryCoreCopilotManager;
import managers.preferences.CanaryCorePreferencesManager;

import shared.CCAnalyticsManager;
import shared.CCPurchaseManager;
import shared.impls.CanaryCoreRemoteConfigManagerImplementation;

public class CCRemoteConfigManagerAndroid extends CanaryCoreRemoteConfigManagerImplementation {

    private final static String TAG = "RemoteConfig";
    private final FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * 4 * 60 * 60 = 14400 seconds. Fetches within this window are served from the Firebase cache
     * instead of the network.
     */
    private final static int FetchInterval = 4 * 60 * 60; //4 hrs
    public static final String ReviewOnRead = "review_on_read";
    public static final String ReviewOnSent = "review_on_sent";
    public static final String kConfigKeyUseSubscription = "use_subscription_android";
    public static final String kConfigKeyUseFeatureCards = "use_feature_cards";
    public static final String kConfigKeyUseTooltips = "use_tooltips";
    public static final String kConfigKeyFreeForAll = "android_free_for_all";
    public static final String kConfigKeyUseNewPremium = "use_new_premium_android";

    public CCRemoteConfigManagerAndroid() {
        super();

        this.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(FetchInterval)
                .build();
        // The settings and defaults calls are asynchronous, and fetchAndActivate below does not
        // wait for them.
        this.mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        this.mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        this.mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        CanaryCorePreferencesManager.kPreferences().ensureRemoteConfigPrefs();
                        CanaryCoreCopilotManager.kCopilot().updateUserProperty();
                        CCPurchaseManager.kPurchase().checkReceipt();
                        Log.d(TAG, "Fetch and activate succeeded!");
                    } else {
                        Log.w(TAG, "Fetch failed!");
                    }
                    // Runs on failure too, so analytics always receives the current values, which
                    // may be the defaults when the fetch failed.
                    onConfigChange();
                });
    }

    @Override
    public boolean getBool ( String path ) {
        return mFirebaseRemoteConfig.getBoolean(path);
    }

    @Override
    public double getDouble ( String path ) {
        return mFirebaseRemoteConfig.getDouble(path);
    }

    @Override
    public long getLong ( String path ) {
        return mFirebaseRemoteConfig.getLong(path);
    }

    @Override
    public String getString ( String path ) {
        return mFirebaseRemoteConfig.getString(path);
    }

    @Override
    protected void onConfigChange ( ) {
        // Every value is sent as a string, whatever type the key holds in the config.
        mFirebaseRemoteConfig.getAll()
                .forEach((key, value) -> CCAnalyticsManager.kAnalytics().updateUserProperty(key, value.asString()));
    }
}
