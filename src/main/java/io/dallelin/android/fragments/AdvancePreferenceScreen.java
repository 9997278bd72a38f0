/*
 * Builds the advanced settings screen in code from a flat options list. initAllOptions fills that
 * list in display order with section headers, bottom-menu choices, switches and plain strings.
 * populatePreferences turns each entry into a Preference placed under the most recent category.
 * Switch rows read their state through setCheckedForPref and change it through handleSwitchToggle,
 * and the PGP switch goes through the PGP manager and re-reads its state in a callback.
 * Bottom-menu rows open a single-choice dialog, prepared in setupBottomSheet, that stores the
 * chosen index and can be gated behind the premium pane.
 */
package io.dallelin.android.fragments;

import static shared.CCLocalizationManager.STR;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import classes.CCSection;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.objects.CCPreferenceBottomMenuOption;
import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceSwitchOption;

import java.util.ArrayList;

import managers.CCFeatureType;
import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreFeatureManager;
import managers.pgp.CanaryCorePGPManager;
import managers.preferences.CCEncryptionManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;

import shared.CCAnalyticsManager;
import shared.CCNotificationsManager;

public class AdvancePreferenceScreen extends CCPreferenceFragment {

    /**
     * A raw list mixing CCSection, CCPreferenceBottomMenuOption, CCPreferenceSwitchOption and
     * String entries, kept in display order and recreated in onCreatePreferences.
     */
    ArrayList options;

    /**
     * The switch is greyed out when the enterprise manager enforces this pref. The PGP key
     * reflects canUsePGP from the encryption manager, while every other key reflects its stored
     * boolean.
     */
    private void setCheckedForPref(String pref, SwitchPreferenceCompat preference) {
        preference.setEnabled(!CanaryCoreEnterpriseManager.kEnterprise().shouldEnforcePreference(pref));
        if (pref.equals(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT)) {
            preference.setChecked(CCEncryptionManager.kEncrypt().canUsePGP());
        } else {
            preference.setChecked(CanaryCorePreferencesManager.kPreferences().boolForKey(pref));
        }
    }


    public void handleSwitchToggle(String pref, SwitchPreferenceCompat preference) {
        if (pref.equals(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT)) {
            if (!CCEncryptionManager.kEncrypt().canUsePGP()) {
                // Asks for state 1 when PGP is not usable and state 0 when it is; the second
                // callback re-syncs the switch from canUsePGP.
                CanaryCorePGPManager.kPGP().setState(1, () -> {

                }, () -> {
                    setCheckedForPref(pref, preference);
                });
            } else {
                CanaryCorePGPManager.kPGP().setState(0, () -> {

                }, () -> {
                    setCheckedForPref(pref, preference);
                });
            }
        } else {
            // Any other switch just flips its stored boolean.
            CanaryCorePreferencesManager.kPreferences().toggleBoolForKey(pref);
        }
    }

    /**
     * The first entry must be a CCSection, because populatePreferences attaches every other entry
     * to the latest category, which starts out null.
     */
    public void initAllOptions() {
        options.add(new CCSection(R.string.Notifications));
        options.add(new CCPreferenceBottomMenuOption(R.string.Notifications_Type, CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS));
        options.add(STR(R.string.Push_notifications_are_faster_and_more_reliable_but_leverage_a_server_component_Fetch_notifications_are_implemented_on_device_and_offer_greater_security_but_are_slower_and_less_reliable));
        options.add(new CCSection(R.string.Encryption));
        options.add(new CCPreferenceSwitchOption(R.string.PGP, CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT));
        options.add(STR(R.string.PGP_is_the_most_secure_email_encryption_technology_available_canarys_built_in_key_management_features_help_you_send_and_receive_encrypted_emails_to_other_PGP_users_Request_access_to_Canary_for_Enterprise_if_your_organization_uses_PGP_at_scale));
        options.add(new CCPreferenceSwitchOption(R.string.Securesend, CanaryCorePreferencesManager.KEY_PREFS_CRYPT));
        options.add(STR(R.string.With_SecureSend_you_can_send_secure_emails_files_to_anyone_whether_or_not_they_use_Canary_You_can_set_an_expiry_or_revoke_access_to_the_email_at_any_time));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A fresh list on each call stops repeated onCreatePreferences calls from duplicating
        // rows.
        options = new ArrayList();
        Context mPrefContext = getPreferenceManager().getContext();
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(mPrefContext);

        initAllOptions();
        populatePreferences(preferenceScreen, mPrefContext);

        setPreferenceScreen(preferenceScreen);
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("AdvancePreferenceScreen", getContext());
    }

    /**
     * Index order matters because the chosen index is stored as-is. The notification type gets
     * Fetch at 0 and Push at 1, and any other pref gets Auto, Manual and Off at 0, 1 and 2.
     */
    public ArrayList optionsForPref(String pref) {
        if (pref.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS)) {
            return (ArrayList) CCNullSafety.newList(new String[]{STR(R.string.Fetch), STR(R.string.Push)});
        }
        return (ArrayList) CCNullSafety.newList(new String[]{STR(R.string.Auto), STR(R.string.Manual), STR(R.string.Off)});
    }

    public void populatePreferences(PreferenceScreen preferenceScreen, Context mPrefContext) {
        PreferenceCategory preferenceCategory = null;
        for (Object option : options) {
            if (option instanceof CCSection) {
                CCSection section = (CCSection) option;
                preferenceCategory = new PreferenceCategory(mPrefContext);
                preferenceCategory.setTitle(section.title);
                preferenceScreen.addPreference(preferenceCategory);
            } else if (option instanceof CCPreferenceBottomMenuOption) {
                CCPreferenceBottomMenuOption preferenceOption = (CCPreferenceBottomMenuOption) option;
                Preference preference = new Preference(mPrefContext);
                preference.setTitle(preferenceOption.name);
                preferenceCategory.addPreference(preference);

                setupBottomSheet(preference, preferenceOption);
            } else if (option instanceof String) {
                String text = (String) option;
                Preference preference = new Preference(mPrefContext);
                // Plain strings become disabled rows that show only a summary, so they read as
                // descriptions and cannot be tapped.
                preference.setEnabled(false);
                preference.setSummary(text);
                preferenceCategory.addPreference(preference);
            } else if (option instanceof CCPreferenceSwitchOption) {
                CCPreferenceSwitchOption preferenceOption = (CCPreferenceSwitchOption) option;

                SwitchPreferenceCompat preference = new SwitchPreferenceCompat(mPrefContext);
                preference.setWidgetLayoutResource(R.layout.preference_material_switch);
                preference.setTitle(preferenceOption.name);
                setCheckedForPref(preferenceOption.pref, preference);
                // Returning true consumes the click after the toggle has been handled.
                preference.setOnPreferenceClickListener(prefe -> {
                    handleSwitchToggle(preferenceOption.pref, preference);
                    return true;
                });
                preferenceCategory.addPreference(preference);
            }
        }
    }

    /**
     * The dialog is built once, when the row is set up, so its choice list and initial selection
     * come from the stored value at that time; a click only shows it.
     */
    public void setupBottomSheet(Preference preference, CCPreferenceBottomMenuOption option) {
        int selected;
        String pref = option.pref;
        ArrayList options = optionsForPref(pref);

        // Also writes the current choice into the row's summary.
        selected = setupSelectedValue(option, preference, options);

        AlertDialog.Builder bottomSheet = new MaterialAlertDialogBuilder(getActivity());
        AlertDialog alertDialog;

        // which is the index into options, and selected marks the item that starts checked.
        bottomSheet.setTitle(option.name).setSingleChoiceItems((CharSequence[]) options.toArray(new CharSequence[0]), selected, (dialog, which) -> {
            String selectedOption = (String) options.get(which);
            preference.setSummary(selectedOption);
            if (pref.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS)) {
                // Stores the index, so Fetch is 0 and Push is 1, then asks the notifier to recheck
                // notifications before closing.
                CanaryCorePreferencesManager.kPreferences().setInteger(pref, options.indexOf(selectedOption));
                CCNotificationsManager.kNotifier().validateNotifications();
                dialog.cancel();
            } else if (pref.equals(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT)) {
                // For the PGP key, the chosen index goes through updateWithPgpOption; for any
                // other key, the tap only updates the summary and the dialog stays open.
                updateWithPgpOption(which);
                dialog.cancel();
            }
        }).setNegativeButton(STR(R.string.Cancel), (dialog, which) -> dialog.cancel());

        alertDialog = bottomSheet.create();
        preference.setOnPreferenceClickListener(preference1 -> {
            // When the push-notifications feature is locked, the PGP and notification-type rows
            // open the premium pane instead of the dialog.
            if (option.pref.equals(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT) && (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePushNotifications))) {
                CanaryCorePanesManager.kPanes().showPremiumPane();
                return true;
            }
            if (option.pref.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS) && (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePushNotifications))) {
                CanaryCorePanesManager.kPanes().showPremiumPane();
                return true;
            }
            // The dialog is shown through the current activity from the panes manager.
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                activity.showDialog(alertDialog);
            });
            return true;

        });
    }

    /**
     * Returns the index to preselect in the dialog and sets the summary, which can differ from
     * that index when a feature is locked.
     */
    public int setupSelectedValue(CCPreferenceBottomMenuOption preference, Preference preferenceX, ArrayList<String> options) {
        int selected;
        if (preference.pref.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS)) {
            // A stored true maps to 1 (Push). If push is locked, the summary falls back to option
            // 0 (Fetch), yet the returned index stays 1, so the dialog still preselects Push.
            selected = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS) ? 1 : 0;
            preferenceX.setSummary((String) options.get(CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePushNotifications) ? selected : 0));
            return selected;
        }
        if (preference.pref.equals(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT)) {
            // The PGP index is read as an int, and its summary falls back to option 0 when the
            // encryption feature is locked.
            selected = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT);
            preferenceX.setSummary((String) options.get(CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeEncryption) ? selected : 0));
            return selected;
        }
        selected = CanaryCorePreferencesManager.kPreferences().intForKey(preference.pref);
        // For other prefs, the stored int indexes options directly; a value outside 0 to 2 throws
        // IndexOutOfBoundsException.
        preferenceX.setSummary((String) options.get(selected));
        return selected;
    }

    /**
     * Index 2, which is Off in the Auto/Manual/Off list, is stored without notifying the PGP
     * manager; indexes 0 and 1 are stored and then followed by pgpPreferenceUpdated.
     */
    public void updateWithPgpOption(int which) {
        if (which == 2) {
            CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT, which);
            return;
        } else {
            CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT, which);
            CanaryCorePGPManager.kPGP().pgpPreferenceUpdated();
        }
    }
}
