/*
 * Settings screen for cross-device sync, built in code as a preference list. Index 0 holds a
 * switch for the sync preference, index 1 holds a QR code preference that is added once sync is
 * on, and a "Devices" category follows. refresh keeps those first two entries and rebuilds
 * everything after them from the current device list. It runs on creation and again, on the main
 * thread, whenever a device-related change is announced. Observers registered in
 * onCreatePreferences are removed in onDestroyView. The Download menu item, visible only while
 * sync is on, opens the QR code's directory picker. Screenshots are blocked with FLAG_SECURE while
 * the screen is shown, unless app access protection is on.
 */
package io.dallelin.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import async.DelayedExecutor;

import classes.CCDevice;

import io.dallelin.android.R;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceQRCode;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import static async.Executor.executeOnMainThread;
import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreFirestoreManager.kFirestore;
import static managers.CanaryCoreNotificationService.NotificationSyncableModified;
import static managers.CanaryCoreNotificationService.kNotificationSaveQRCode;
import static managers.CanaryCoreNotificationService.kNotifications;
import static managers.CanaryCoreUtilitiesManager.kUtils;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_DEVICE_ID;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_FIRESTORE_SYNC;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS;
import static managers.preferences.CanaryCorePreferencesManager.kPreferences;
import static objects.CCNullSafety.nullSafeEquals;
import static shared.CCAnalyticsManager.kAnalytics;
import static shared.CCLocalizationManager.STR;

public class CrossDeviceSettingsFragment extends CCPreferenceFragment {

    CCPreferenceQRCode qrCode;
    ArrayList options;
    /**
     * Null until updateOptionsMenu runs, so setDownloadButtonVisible ignores calls made before the
     * menu exists.
     */
    MenuItem downloadButton;
    /**
     * Stored so the same instance can be unregistered in onDestroyView.
     */
    private Observer observer;

    /**
     * Returns null instead of throwing when the index is past the end, so refresh can test whether
     * the switch or QR code is already there.
     */
    public static Preference getPreference(PreferenceScreen screen, int index) {
        Preference preference = null;
        try {
            preference = screen.getPreference(index);
        } catch (Exception e) {}
        return preference;
    }

    private void setDownloadButtonVisible() {
        if (downloadButton == null) return;
        boolean sync = kPreferences().boolForKey(KEY_PREFS_FIRESTORE_SYNC);
        if (sync) {
            downloadButton.setVisible(true);
        } else {
            downloadButton.setVisible(false);
        }
    }

    public String fragmentTitle() {
        return STR(R.string.Cross_Device_Sync);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        Context context = getPreferenceManager().getContext();

        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(context));

        // FLAG_SECURE keeps the window, including the QR code, out of screenshots and screen
        // recordings.
        if (!kPreferences().boolForKey(KEY_PREFS_PROTECT_APP_ACCESS)) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        options = new ArrayList<>();
        observer = (o, arg) -> {
            // Only changes announced with CCDevice.class as the argument rebuild the device list.
            if (arg == CCDevice.class) {
                executeOnMainThread(() -> {
                    refresh();
                    setDownloadButtonVisible();
                });
            }
        };

        kNotifications().addObserver(kNotificationSaveQRCode, (o, arg) ->
                qrCode.saveBitmapToDirectory((Uri) arg));
        kNotifications().addObserver(NotificationSyncableModified, observer);

        refresh();
        setDownloadButtonVisible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag waits 500 ms and re-reads the protection preference at that moment.
        // The null check covers an activity that is already gone.
        DelayedExecutor.getInstance().executeDelayed(() -> {
            if (!kPreferences().boolForKey(KEY_PREFS_PROTECT_APP_ACCESS)) {
                executeOnMainThread(() -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                });
            }
        }, 500, TimeUnit.MILLISECONDS);

        kNotifications().removeObserver(NotificationSyncableModified, observer);
        // Every observer of the save notification is removed here, not only the one this fragment
        // added.
        kNotifications().removeAllObserver(kNotificationSaveQRCode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forces the menu to be rebuilt, so the Download item does not carry over to the next
        // screen.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        kPanes().withCurrentActivity((activity) -> {
            activity.invalidateOptionsMenu();
        });
        // The cast assumes the host activity is a CCActivity.
        CCActivity activity = (CCActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(fragmentTitle());
            activity.setToolBarTitle(fragmentTitle());
        }

        // Reapplied on resume because onDestroyView clears the flag after a delay.
        if (!kPreferences().boolForKey(KEY_PREFS_PROTECT_APP_ACCESS)) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        kAnalytics().trackScreen("CrossDeviceSettingsFragment", getContext());
    }

    public void refresh() {
        PreferenceScreen screen = getPreferenceScreen();
        // The switch is created only once, as entry 0. Later refreshes leave it in place.
        if (getPreference(screen, 0) == null) {
            SwitchPreferenceCompat toggle = new SwitchPreferenceCompat(getContext());
            toggle.setWidgetLayoutResource(R.layout.preference_material_switch);
            toggle.setChecked(kPreferences().boolForKey(KEY_PREFS_FIRESTORE_SYNC));
            toggle.setOnPreferenceClickListener(preference -> {
                // By the time this listener runs, the switch has already flipped, so a checked
                // state means sync is being turned on. Authentication happens before the
                // preference is toggled. The preference is toggled rather than set, so it tracks
                // the switch only because both started from the same value in setChecked.
                boolean checked = toggle.isChecked();
                if (checked) {
                    kFirestore().authenticate();
                }
                kPreferences().toggleBoolForKey(KEY_PREFS_FIRESTORE_SYNC);
                kFirestore().validate();
                if (qrCode != null) {
                    qrCode.validateQRCode();
                }
                return true;
            });
            toggle.setTitle(STR(R.string.Sync_across_devices));
            screen.addPreference(toggle);
        }

        // Remove everything after the toggle and the QR code; it is rebuilt below
        for (int i = screen.getPreferenceCount()-1; i >= 2; --i) {
            Preference preference = screen.getPreference(i);
            screen.removePreference(preference);
        }

        Boolean sync = kPreferences().boolForKey(KEY_PREFS_FIRESTORE_SYNC);

        if (sync) {
            // The QR code is created once and kept in the field for the menu and the save
            // observer.
            if (getPreference(screen, 1) == null) {
                CCPreferenceQRCode qrCode = new CCPreferenceQRCode(getContext());
                screen.addPreference(qrCode);
                this.qrCode = qrCode;
            }

            ArrayList<CCDevice> devices = kFirestore().devices();
            // The "Devices" header is added only when at least one device is known.
            if (devices.size() > 0) {
                PreferenceCategory category = new PreferenceCategory(getContext());
                category.setTitle("Devices");
                screen.addPreference(category);

                String deviceID = kPreferences().stringForKey(KEY_PREFS_DEVICE_ID);
                for (CCDevice device : devices) {
                    Preference preference = new Preference(getContext());
                    preference.setTitle(device.name);

                    // The local device is marked "This device". Another device with description D
                    // gets "Last updated D ago", and an empty or null description gives "Last
                    // updated now".
                    if (nullSafeEquals(deviceID, device.deviceID)) {
                        preference.setSummary("This device");
                    } else {
                        String lastUpdated = kUtils().seenDescription(device.lastUpdated);
                        if (lastUpdated == null || lastUpdated.length() == 0) {
                            preference.setSummary("Last updated now");
                        } else {
                            preference.setSummary("Last updated " + lastUpdated + " ago");
                        }
                    }

                    category.addPreference(preference);
                }
            }
        }

        // Setting the same screen again makes the list show the rebuilt entries.
        setPreferenceScreen(screen);
    }

    @Override
    public void updateOptionsMenu(Menu menu) {
        // Group 1, item id 1, order 0.
        downloadButton = menu.add(1, 1, 0,
                "Download");

        downloadButton.setOnMenuItemClickListener(item -> {
            qrCode.openDirectoryPicker();
            return true;
        });

        downloadButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Hidden at once if sync is off when the menu is built.
        setDownloadButtonVisible();
    }
}
