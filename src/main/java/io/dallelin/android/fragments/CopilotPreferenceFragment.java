/*
 * Builds the AI settings screen in code instead of XML. refresh empties the screen and rebuilds a
 * mixed list of switch options and description strings according to the copilot manager's
 * capability checks and the feature unlock. populatePreferences then turns that list into switches
 * and disabled summary rows under one category. Tapping a switch flips its stored boolean, updates
 * the copilot user property and rebuilds the screen, so dependent rows appear or disappear. An
 * observer added in onCreateView and removed in onDestroyView also rebuilds the screen when the
 * server-notifications preference changes.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import async.Executor;

import io.dallelin.android.R;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceSwitchOption;

import java.util.ArrayList;
import java.util.Observer;

import managers.CCFeatureType;
import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.preferences.CanaryCorePreferencesManager;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class CopilotPreferenceFragment extends CCPreferenceFragment {
    /* Lifecycle Methods. */

    Observer observer;
    /**
     * Left empty because refresh builds and installs the preference screen.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only an update whose payload is the server-notifications key triggers a rebuild; other
        // preference updates are ignored.
        observer = (o, notifObj) -> {
            if (notifObj instanceof String && notifObj.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS)) {
                Executor.executeOnMainThread(() -> refresh());
            }
        };
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPrefsUpdated, observer);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the same observer instance added in onCreateView, so each view registers exactly
        // one.
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPrefsUpdated, observer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The screen is built here and again in onResume, so it reflects stored values every time
        // the fragment returns.
        refresh();
    }

    /**
     * A raw list that mixes CCPreferenceSwitchOption and String entries; their order becomes the
     * row order on screen.
     */
    ArrayList options;

    @Override
    public void onResume() {
        super.onResume();

        // The cast throws if the host is not a CCActivity, and the title is set only when a
        // support action bar exists.
        CCActivity host = ((CCActivity) getActivity());
        if (host.getSupportActionBar() != null) {
            host.getSupportActionBar().setTitle(fragmentTitle());
            host.setToolBarTitle(fragmentTitle());
        }

        refresh();
        CCAnalyticsManager.kAnalytics().trackScreen("CopilotPreferenceFragment", getContext());
    }
    public void refresh() {
        options = new ArrayList();

        PreferenceScreen screen = getPreferenceScreen();

        // The first call creates a screen, and later calls reuse it. removeAll prevents rows from
        // being added twice.
        if (screen == null) {
            screen = getPreferenceManager().createPreferenceScreen((getContext()));
        }

        screen.removeAll();
        // The list is emptied before initAllOptions appends to it, so repeated refreshes don't
        // accumulate entries.
        options = new ArrayList();
        initAllOptions();

        populatePreferences(screen, this.getContext());

        setPreferenceScreen(screen);
    }
    // Construction
    private void populatePreferences(PreferenceScreen rootPreference, Context context) {
        PreferenceCategory category = new PreferenceCategory(context);
        rootPreference.addPreference( category );
        // Entries that are neither switch options nor strings are skipped.
        for (Object obj: options) {
            if (obj instanceof CCPreferenceSwitchOption) {
                CCPreferenceSwitchOption switchOption = (CCPreferenceSwitchOption) obj;
                SwitchPreferenceCompat preferenceSwitch = new SwitchPreferenceCompat(context);
                preferenceSwitch.setWidgetLayoutResource(R.layout.preference_material_switch);
                preferenceSwitch.setTitle(switchOption.name);
                // The checked state is read from stored preferences at build time, not kept by the
                // widget.
                preferenceSwitch.setChecked( CanaryCorePreferencesManager.kPreferences().boolForKey(switchOption.pref) );
                // A click listener is used instead of a change listener. handleSwitchToggle writes
                // the stored value itself and rebuilds the screen, and returning true marks the
                // click as handled.
                preferenceSwitch.setOnPreferenceClickListener((e) -> {
                    handleSwitchToggle(switchOption.pref);
                    return true;
                });

                category.addPreference(preferenceSwitch);
            }
            else if(obj instanceof String) {
                Preference preference = new Preference(context);
                preference.setSummary((String) obj);
                // Disabled so the description row shows as text and cannot be tapped.
                preference.setEnabled(false);

                category.addPreference(preference);
            }
        }
    }
    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.AI_Sidekick);
    }

    public void handleSwitchToggle(String key) {
        if (key.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_CHATBOT)) {
            // Posts the chatbot value as it will be after the flip, by negating the value before
            // the toggle. For example, a stored false posts true.
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationMainContainerNavbar, !CanaryCorePreferencesManager.kPreferences().boolForKey(key) );
        }

        //flip the toggle
        CanaryCorePreferencesManager.kPreferences().toggleBoolForKey(key);
        // Runs after the toggle so the user property uses the new value.
        CanaryCoreCopilotManager.kCopilot().updateUserProperty();
        // Rebuilding is needed for dependent rows, for example Exclude Newsletters after the inbox
        // switch changes.
        refresh();
    }

    public void initAllOptions() {
        if (CanaryCoreCopilotManager.kCopilot().canShowCopilotChatbot()) {
            options.add(new CCPreferenceSwitchOption(R.string.chat_assistant, CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_CHATBOT));
            options.add(CCLocalizationManager.STR(R.string.chat_assistant_description));
        }
        
        if (CanaryCoreCopilotManager.kCopilot().canShowCopilotForInbox()) {
            options.add(new CCPreferenceSwitchOption(R.string.Use_AI_for_inbox, CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_INBOX));

            // Exclude Newsletters appears only while AI for inbox is on.
            if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_INBOX)) {
                options.add(new CCPreferenceSwitchOption(R.string.Exclude_Newsletters, CanaryCorePreferencesManager.KEY_PREFS_EXCLUDE_NEWSLETTER_IN_COPILOT));
            }

            // The chatbot switch appears here only when the separate chatbot section above was not
            // added. As long as canShowCopilotChatbot gives the same answer both times, the key
            // gets at most one switch.
            if (!CanaryCoreCopilotManager.kCopilot().canShowCopilotChatbot()) {
                options.add(new CCPreferenceSwitchOption(R.string.Use_Copilot_Chat, CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_CHATBOT));
            }

            options.add(CCLocalizationManager.STR(R.string.AI_for_Inbox_uses_on_device_ML_models_for_prioritization_No_data_leaves_your_device));
        }
        
        if (CanaryCoreCopilotManager.kCopilot().canShowCopilotCompose()) {
            options.add(new CCPreferenceSwitchOption(R.string.Compose_Reply, CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_COMPOSE));
            options.add(CCLocalizationManager.STR(R.string.Use_AI_to_write_and_reply_to_emails));
        }
        
        if (CanaryCoreCopilotManager.kCopilot().canShowCopilotSummary()) {
            options.add(new CCPreferenceSwitchOption(R.string.Use_Copilot_For_Reading, CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_SUMMARY));
            options.add(CCLocalizationManager.STR(R.string.Summarize_emails_to_save_time_reading));
        }

        // Gated by the feature unlock rather than a copilot manager check.
        if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeCopilot)) {
            options.add(new CCPreferenceSwitchOption(R.string.Help_improve_Copilot, CanaryCorePreferencesManager.KEY_PREFS_HELP_IMPROVE_COPILOT));
            options.add(CCLocalizationManager.STR(R.string.Share_diagnostic_data_to_help_improve_AI));
        }

        // This footer is always added, even when no section above appears.
        options.add(CCLocalizationManager.STR(R.string.Copilot_for_Reading_uses_state_of_the_art_language_models_hosted_on_secure_servers));
    }

}
