/*
 * Builds the notification settings screen as a flat list of option objects, which is then turned
 * into preferences. initAllOptions fills `options` in display order. populatePreferences walks
 * that list, opening a new PreferenceCategory at each CCSection and putting every later switch,
 * menu, sound or text item into that category. refresh empties the screen and repeats both steps.
 * It runs from onActivityCreated, from onResume, after a notification action is picked, and
 * through an observer when the notification type preference changes; the observer is registered in
 * onCreateView and removed in onDestroyView.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import async.Executor;
import async.ParallelExecutor;

import classes.CCSection;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCorePanesManager;
import core.managers.CanaryCoreSoundManager;

import io.dallelin.android.R;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceBottomMenuOption;
import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceNotificationSoundOption;
import io.dallelin.android.objects.CCPreferenceSwitchOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Observer;

import managers.CCFeatureType;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationActionManager;
import managers.CanaryCoreNotificationService;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNotificationAction;
import objects.CCSession;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCNotificationsManager;

public class NotificationFragment extends CCPreferenceFragment {
    /**
     * Mixed list of CCSection, option objects and plain strings. Its order decides which category
     * each item lands in. refresh replaces it on every call.
     */
    ArrayList options;
    /**
     * Kept in a field so onDestroyView removes the same instance that onCreateView registered.
     */
    Observer observer;

    /**
     * Returns the choices for a bottom menu option by position. For the notification type key,
     * index 0 is Fetch and 1 is Push, matching the integer that setupBottomSheet stores. For any
     * other key, it returns the action names of allActions in list order, so index i maps back to
     * allActions().get(i).
     */
    private ArrayList<String> optionsForPref(String which) {
        ArrayList<String> results = new ArrayList<>();

        if (which.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS)) {
            results.addAll(Arrays.asList(CCLocalizationManager.STR(R.string.Fetch), CCLocalizationManager.STR(R.string.Push)));
        } else {
            for (CCNotificationAction action : CanaryCoreNotificationActionManager.kNotificationsActions().allActions()) {
               results.add(action.action);
            }
        }

        return results;
    }

    /**
     * Expects `options` to begin with a CCSection, because every non-section item is added to the
     * category opened by the most recent section.
     */
    private void populatePreferences (PreferenceScreen root, Context context) {
        PreferenceCategory category = null;

        for (Object o : options) {
            if (o instanceof CCSection) {
                CCSection section = (CCSection) o;
                category = new PreferenceCategory(context);
                category.setTitle(section.title);
                root.addPreference(category);
            }
            else if (o instanceof CCPreferenceSwitchOption) {
                CCPreferenceSwitchOption option = (CCPreferenceSwitchOption) o;
                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(context);
                pref.setWidgetLayoutResource(R.layout.preference_material_switch);
                pref.setTitle(option.name);
                // The initial state comes from the stored boolean. The click handler then toggles
                // the stored value itself rather than reading the switch's checked state.
                pref.setChecked(CanaryCorePreferencesManager.kPreferences().boolForKey(option.pref));
                pref.setOnPreferenceClickListener(preference -> {
                    handleSwitchToggle(option.pref);
                    return true;
                });

                category.addPreference(pref);
            }
            else if (o instanceof CCPreferenceBottomMenuOption) {
                CCPreferenceBottomMenuOption option = (CCPreferenceBottomMenuOption) o;
                Preference pref = new Preference(context);
                pref.setTitle(option.name);
                category.addPreference(pref);
                // Summary, enabled state and the click dialog are set after the row is added to
                // its category.
                setupBottomSheet(pref, option);
            }
            else if (o instanceof CCPreferenceNotificationSoundOption) {
                CCPreferenceNotificationSoundOption option = (CCPreferenceNotificationSoundOption) o;
                Preference pref = new Preference(context);
                pref.setTitle(option.name);
                // An effectively final copy, so the lambda captures the category current at this
                // item and not one opened later in the loop.
                PreferenceCategory finalCategory = category;
                // The sound summary lookup and the adding of the row run on the parallel executor,
                // so this loop goes on building the rest of the screen without waiting for them.
                ParallelExecutor.kAsync().executeAsync(() -> {
                    setupNotificationOption(pref, option);
                    finalCategory.addPreference(pref);
                });
            }
            else if (o instanceof String) {
                Preference pref = new Preference(context);
                pref.setSummary((String) o);
                // Plain strings become disabled rows that serve as footnotes under the option just
                // before them.
                pref.setEnabled(false);
                category.addPreference(pref);
            }
        }
    }

    /**
     * The read-receipts row is told apart from per-account rows by comparing option.pref with the
     * localized Read Receipts string. Any other value is treated as per-account and needs
     * option.session. Both branches open Android's per-channel notification settings instead of
     * storing a sound in the app, so the summary only shows what the sound manager reports.
     */
    private void setupNotificationOption(Preference preference, CCPreferenceNotificationSoundOption option) {
        if (Objects.equals(option.pref, CCLocalizationManager.STR(R.string.Read_Receipts))) {
            preference.setSummary(CanaryCoreSoundManager.kSound().soundForReadReceipt());
            preference.setOnPreferenceClickListener(clicked -> {
                // Runs on the main thread from whichever activity is current, and passes this
                // app's package and the read-receipt channel id so the system opens that exact
                // channel.
                CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> Executor.executeOnMainThread(() -> {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, CCNotificationsManager.kNotifier().getChannelIdForReadReceipt());
                    startActivityForResult(intent, 0);
                }));
                return true;
            });
        }
        else {
            // For an account, both the summary and the channel id are looked up by the session's
            // username.
            preference.setSummary(CanaryCoreSoundManager.kSound().soundForSession(option.session.username()));
            preference.setOnPreferenceClickListener(clicked -> {
                CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> Executor.executeOnMainThread(() -> {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, CCNotificationsManager.kNotifier().getChannelIdForSession(option.session.username()));
                    startActivityForResult(intent, 0);
                }));
                return true;
            });
        }
    }

    /**
     * Label given to every per-account sound option in initAllOptions; it is not localized.
     */
    String NOTIFICATION_SOUNDS = "Notification Sounds";
    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Notifications);
    }

    /**
     * Toggles first and then reads the stored value, so the branch follows the state after the
     * click. Only keys starting with KEY_PREFS_SESSION_NOTIFS change subscriptions. The username
     * is what remains after removing that prefix plus an underscore. For example, a key of prefix
     * + "_user1" yields "user1", whose account is then subscribed when the switch turns on and
     * unsubscribed when it turns off.
     */
    public void handleSwitchToggle(String pref) {
        CanaryCorePreferencesManager.kPreferences().toggleBoolForKey(pref);
        if (pref.startsWith(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS)) {
            if (CanaryCorePreferencesManager.kPreferences().boolForKey(pref)) {
                String user = pref.replace(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS + "_", "");
                CCNotificationsManager.kNotifier().subscribeAccount(CanaryCoreAccountsManager.kAccounts().accountForUsername(user));
            }
            else {
                String user = pref.replace(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS + "_", "");
                CCNotificationsManager.kNotifier().unsubscribeAccount(CanaryCoreAccountsManager.kAccounts().accountForUsername(user));
            }
        }
    }

    /**
     * Order matters: each section is followed by the items that belong in it, and each string
     * right after an option becomes its footnote. Every session in allAccounts adds three items: a
     * section, a notifications switch and a sound row. The read-receipts section closes the list.
     */
    public void initAllOptions() {
        options.add(new CCSection(R.string.Notifications_Options));
        options.add(new CCPreferenceBottomMenuOption(R.string.Notifications_Type, CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS));
        options.add(CCLocalizationManager.STR(R.string.Push_notifications_are_faster_and_more_reliable_but_leverage_a_server_component_Fetch_notifications_are_implemented_on_device_and_offer_greater_security_but_are_slower_and_less_reliable));
        options.add(new CCSection(R.string.Notification_Action));
        // These literal strings are the preference keys under which setNotificationAction stores
        // the chosen action for each slot.
        options.add(new CCPreferenceBottomMenuOption(R.string.Action_1, "io.canary.actions.notification.1"));
        options.add(new CCPreferenceBottomMenuOption(R.string.Action_2, "io.canary.actions.notification.2"));
        options.add(new CCPreferenceBottomMenuOption(R.string.Action_3, "io.canary.actions.notification.3"));
        options.add(new CCPreferenceSwitchOption(R.string.Smart_Notifications, CanaryCorePreferencesManager.KEY_PREFS_NOTIFICATIONS_SMART));
        options.add(CCLocalizationManager.STR(R.string.Only_receive_notifications_for_important_emails));
        options.add(new CCPreferenceSwitchOption(R.string.Sent_Sound, CanaryCorePreferencesManager.KEY_PREFS_NOTIFICATIONS_SENT_SOUND));

        for (CCSession session : CanaryCoreAccountsManager.kAccounts().allAccounts) {
            options.add(new CCSection(session.displayName.toUpperCase()));
            // The key is built by SESS_KEY from the session notification prefix and the username.
            // handleSwitchToggle recognizes such keys by that prefix.
            options.add(new CCPreferenceSwitchOption(R.string.Notifications, CCSession.SESS_KEY(CanaryCorePreferencesManager.KEY_PREFS_SESSION_NOTIFS, session.username())));
            options.add(new CCPreferenceNotificationSoundOption(CCLocalizationManager.STR(R.string.Sound), NOTIFICATION_SOUNDS, session));
        }

        options.add(new CCSection(R.string.Read_Receipts));
        options.add(new CCPreferenceNotificationSoundOption(CCLocalizationManager.STR(R.string.Sound), CCLocalizationManager.STR(R.string.Read_Receipts)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preference screen is built by refresh, from onActivityCreated and onResume, not
        // here.
        getPreferenceManager().getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Reacts only to a String argument equal to the notification type key. refresh rebuilds
        // views, so it is posted to the main thread.
        observer = (obs, arg) -> {
            if (arg instanceof String){
                if (arg.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS)) Executor.executeOnMainThread(this::refresh);
            }
        };

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPrefsUpdated, observer);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView, so the observer stops calling refresh once
        // the view is gone.
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPrefsUpdated, observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host activity is a CCActivity; the title is set only when an action bar
        // exists.
        CCActivity activity = (CCActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(fragmentTitle());
            activity.setToolBarTitle(fragmentTitle());
        }
        // Rebuilding on every resume makes summaries, such as channel sounds changed in system
        // settings, match the current state.
        refresh();
        CCAnalyticsManager.kAnalytics().trackScreen("NotificationFragment", getContext());
    }

    /**
     * Reuses the existing screen if there is one and empties it, so repeated calls never duplicate
     * rows. A new screen is created only when none is set yet.
     */
    public void refresh () {
        options = new ArrayList<>();
        PreferenceScreen root = this.getPreferenceScreen();
        if (root == null) {
            root = getPreferenceManager().createPreferenceScreen(getContext());
        }
        root.removeAll();
        options = new ArrayList<>();
        initAllOptions();
        populatePreferences(root, getContext());
        setPreferenceScreen(root);
    }

    /**
     * The dialog is built once, when the row is created, with the selection computed by
     * setupSelectedValue at that moment. Clicking the row only shows this prebuilt dialog.
     */
    public void setupBottomSheet(Preference preference, CCPreferenceBottomMenuOption option) {
        String key = option.pref;

        ArrayList<String> values = optionsForPref(key);

        int selectedIndex = setupSelectedValue(option, preference, values);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this.getActivity());
        builder.setTitle(option.name)
                .setSingleChoiceItems(values.toArray(new CharSequence[0]), selectedIndex, (dialog, index) -> {
                    String choice = values.get(index);
                    preference.setSummary(choice);

                    if (key.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS)) {
                        // Choosing Push (index 1) while the push feature is locked opens the
                        // premium pane and closes the dialog without storing anything.
                        if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePushNotifications) && values.indexOf(choice) == 1) {
                            CanaryCorePanesManager.kPanes().showPremiumPane();
                            dialog.cancel();
                            return;
                        }

                        // Stores the choice as its index, 0 for Fetch or 1 for Push, and then asks
                        // the notifier to revalidate notifications.
                        CanaryCorePreferencesManager.kPreferences().setInteger(key, values.indexOf(choice));
                        CCNotificationsManager.kNotifier().validateNotifications();
                    }
                    else {
                        // The chosen index is used directly on allActions, which relies on
                        // optionsForPref listing names in the same order. refresh then rebuilds
                        // every row so the new action shows in the summaries.
                        CCNotificationAction action = (CCNotificationAction) CanaryCoreNotificationActionManager.kNotificationsActions().allActions().get(values.indexOf(choice));
                        CanaryCoreNotificationActionManager.kNotificationsActions().setNotificationAction(action, key);
                        refresh();
                    }

                    dialog.cancel();
                })
                .setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, id) -> {
                    dialog.cancel();
                });
        AlertDialog dialog = builder.create();
        preference.setOnPreferenceClickListener(clicked -> {
            // Shown through the current activity rather than this fragment's own.
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> activity.showDialog(dialog));
            return true;
        });
    }

    /**
     * Returns the index to preselect in the dialog, or -1 for none, and sets the summary to match.
     * Enterprise enforcement of the key disables the row. While push is locked, notification type
     * always shows Fetch (index 0), whatever is stored. A stored String is looked up by name in
     * `values`, so a name not in the list gives -1 and an empty summary. Any other stored value is
     * read as an int index. A null pref shows Unassigned.
     */
    public int setupSelectedValue(CCPreferenceBottomMenuOption option, Preference preference, ArrayList<String> values) {
        if (option.pref != null) {
            preference.setEnabled(!CanaryCoreEnterpriseManager.kEnterprise().shouldEnforcePreference(option.pref));

            int index;

            if (option.pref.equals(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS) &&
                    !CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePushNotifications)) {
                index = 0;
            }
            else {
                Object obj = CanaryCorePreferencesManager.kPreferences().objectForKey(option.pref);
                if (obj instanceof String) {
                    index = values.indexOf((String) obj);
                } else {
                    index = CanaryCorePreferencesManager.kPreferences().intForKey(option.pref);
                }
            }

            if (index != -1) preference.setSummary(values.get(index));
            else preference.setSummary("");

            return index;
        }

        preference.setSummary(CCLocalizationManager.STR(R.string.Unassigned));

        return -1;
    }
}
