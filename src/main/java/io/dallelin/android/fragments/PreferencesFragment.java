/*
 * Builds each preference screen from a flat list of rows. initAllOptions appends sections and
 * options for the current type, and populatePreferences turns sections into categories and each
 * option into a row that opens a pane, flips a stored boolean or shows a single-choice dialog.
 * onCreatePreferences reads the type argument, creates the one screen and calls refresh; onResume
 * refreshes again and sets the title. A choice picked in a dialog is stored by didSelect, then
 * refresh rebuilds everything so summaries show the new value.
 */
package io.dallelin.android.fragments;

import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreThemeManager.kTheme;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_APP_MATCH_SYSTEM_COLOR;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_BROWSER;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_DARK_MODE;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_LANGUAGE;
import static managers.preferences.CanaryCorePreferencesManager.kPreferences;
import static shared.CCAnalyticsManager.kAnalytics;
import static shared.CCLocalizationManager.STR;
import static shared.CCLocalizationManager.kLocale;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import classes.CCSection;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceBottomMenuOption;
import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceMoreOption;
import io.dallelin.android.objects.CCPreferenceSwitchOption;

import java.util.ArrayList;
import java.util.Arrays;

import managers.CanaryCoreAccountsManager;

import objects.CCSession;

/**
 * Root of the preferences: the accounts and every preference screen. The node "type" 0 is the
 * root; the General node (type 1) holds the actions, times and display options. Like the other
 * screens it is built from a flat options list and rebuilt on every refresh.
 */
public class PreferencesFragment extends CCPreferenceFragment {

    /**
     * Values of the "type" argument; any other value builds the root list but keeps the
     * Preferences title.
     */
    public static final int kTypeRoot = 0;
    public static final int kTypeGeneral = 1;

    /**
     * Row kinds of CCPreferenceMoreOption: a screen named by the option's string ID, an account.
     */
    private static final int kOptionPane = 0;
    private static final int kOptionAccount = 1;

    Context context;
    PreferenceScreen screen;
    /**
     * Raw list mixing CCSection and option objects; it is replaced with a new list on each
     * refresh.
     */
    ArrayList options;
    /**
     * Stays kTypeRoot when the fragment has no arguments.
     */
    int type = kTypeRoot;

    //Populator
    private void populatePreferences(PreferenceScreen screen, Context context) {
        Preference option;
        // The options list starts with a section, so every row has a category.
        PreferenceCategory category = null;

        // Row order on screen follows list order, and each option goes into the category of the
        // section that last preceded it.
        for (Object object : options) {
            if (object instanceof CCSection) {
                category = new PreferenceCategory(context);
                category.setTitle(((CCSection) object).title);
                screen.addPreference(category);
            } else if (object instanceof CCPreferenceMoreOption) {
                CCPreferenceMoreOption obj = (CCPreferenceMoreOption) object;
                option = new Preference(context);
                option.setTitle(obj.name);
                // Only account rows get a summary, taken from the option's sessionName.
                if (obj.type == kOptionAccount) {
                    option.setSummary(obj.sessionName);
                }
                category.addPreference(option);
                option.setOnPreferenceClickListener(getPreferencesMoreListener(obj));
            } else if (object instanceof CCPreferenceSwitchOption) {
                CCPreferenceSwitchOption obj = (CCPreferenceSwitchOption) object;
                SwitchPreferenceCompat switcher = new SwitchPreferenceCompat(context);
                switcher.setWidgetLayoutResource(R.layout.preference_material_switch);
                switcher.setTitle(obj.name);
                // The initial state comes from stored preferences, so a rebuild after refresh
                // shows the stored value.
                switcher.setChecked(kPreferences().boolForKey(obj.pref));
                // The switch has flipped itself when this runs; the stored value follows it.
                switcher.setOnPreferenceClickListener(view -> {
                    handleSwitchToggle(obj.pref);
                    return true;
                });
                category.addPreference(switcher);
            } else if (object instanceof CCPreferenceBottomMenuOption) {
                CCPreferenceBottomMenuOption obj = (CCPreferenceBottomMenuOption) object;
                option = new Preference(context);
                option.setTitle(obj.name);
                category.addPreference(option);
                setupBottomMenu(option, obj);
            }
        }
    }

    //Title
    public String fragmentTitle() {
        return type == kTypeGeneral ? STR(R.string.General) : STR(R.string.Preferences);
    }

    //Options
    public void initAllOptions() {
        // The General screen returns after its own rows; the account and pane lists below belong
        // to the root only.
        if (type == kTypeGeneral) {
            options.add(new CCSection(R.string.General));
            options.add(new CCPreferenceMoreOption(R.string.Thread_Actions, kOptionPane));
            options.add(new CCPreferenceMoreOption(R.string.Swipe_Actions, kOptionPane));
            options.add(new CCPreferenceMoreOption(R.string.Customize_Times, kOptionPane));
            options.add(new CCPreferenceBottomMenuOption(R.string.Browser, KEY_PREFS_BROWSER));
            options.add(new CCPreferenceBottomMenuOption(R.string.Language, KEY_PREFS_LANGUAGE));

            options.add(new CCSection(R.string.Theme));
            options.add(new CCPreferenceBottomMenuOption(R.string.Theme, KEY_PREFS_DARK_MODE));
            options.add(new CCPreferenceSwitchOption(R.string.Match_System_Colors, KEY_PREFS_APP_MATCH_SYSTEM_COLOR));
            return;
        }

        options.add(new CCSection(R.string.Account));
        // Iterates a copy of allAccounts, so the loop works on a fixed snapshot even if that list
        // changes meanwhile; it adds one row per account between the Account header and Add
        // Account.
        for (CCSession session : new ArrayList<>(CanaryCoreAccountsManager.kAccounts().allAccounts)) {
            options.add(new CCPreferenceMoreOption(session.sessionName(), session.username(), kOptionAccount));
        }
        options.add(new CCPreferenceMoreOption(R.string.Add_Account, kOptionPane));

        options.add(new CCSection(R.string.Preferences));
        options.add(new CCPreferenceMoreOption(R.string.General, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Notifications, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Security, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Signatures, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Templates, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.AI_Copilot, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Cross_Device_Sync, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Tasks, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Enterprise, kOptionPane));

        options.add(new CCSection(R.string.Help));
        options.add(new CCPreferenceMoreOption(R.string.Help, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Invite_Friend, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Notification_Logs, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Email_Logs, kOptionPane));
        options.add(new CCPreferenceMoreOption(R.string.Download_Logs, kOptionPane));
    }

    /**
     * Account rows open that account's settings by sessionName; any other row is matched on its
     * string resource ID, so two rows built from the same ID open the same pane.
     */
    public Preference.OnPreferenceClickListener getPreferencesMoreListener(CCPreferenceMoreOption option) {
        if (option.type == kOptionAccount) {
            return view -> {
                kPanes().showAccountSettingPane(option.sessionName);
                return true;
            };
        }
        return view -> {
            // An ID with no matching branch does nothing but still reports the click as handled.
            int id = option.ID;
            if (id == R.string.Add_Account) kPanes().showLoginWindow();
            else if (id == R.string.General) kPanes().showPreferences(kTypeGeneral);
            else if (id == R.string.Notifications) kPanes().showNotificationsPane();
            else if (id == R.string.Security) kPanes().showSecurityPane();
            else if (id == R.string.Signatures) kPanes().showSignaturesPane();
            else if (id == R.string.Templates) kPanes().showTemplatesPane();
            else if (id == R.string.AI_Copilot) kPanes().showCopilotPrefPane();
            else if (id == R.string.Cross_Device_Sync) kPanes().showCrossDevicePane();
            else if (id == R.string.Tasks) kPanes().showTasksPane();
            else if (id == R.string.Enterprise) kPanes().showEnterprisePane();
            else if (id == R.string.Help) kPanes().showContactSupportPane();
            else if (id == R.string.Invite_Friend) kPanes().showReferFriendWindow();
            else if (id == R.string.Notification_Logs) kPanes().showNotificationLogsPane();
            else if (id == R.string.Email_Logs) kPanes().showComposePaneForLogs();
            else if (id == R.string.Download_Logs) kPanes().downloadLogs();
            else if (id == R.string.Thread_Actions) kPanes().showCustomizeThreadActions();
            else if (id == R.string.Swipe_Actions) kPanes().showCustomizeSwipeActions();
            else if (id == R.string.Customize_Times) kPanes().showCustomizeTimesPane();
            return true;
        };
    }

    /**
     * Called after the switch has flipped its own state, so toggling the stored boolean keeps the
     * two in step; toggling rather than setting means both must start equal, which the initial
     * setChecked provides.
     */
    public void handleSwitchToggle(String pref) {
        kPreferences().toggleBoolForKey(pref);
        // Only the match-system-colors switch needs the theme reapplied right away.
        if (pref.equals(KEY_PREFS_APP_MATCH_SYSTEM_COLOR)) {
            kTheme().updateDynamicTheme();
        }
    }

    //Bottom Menu Utils
    /**
     * The choices shown for a preference, in the order of their stored values where the value is
     * an index (the theme: 0 light, 1 dark, 2 system).
     */
    private ArrayList<String> optionsForPref(String pref) {
        // An unknown pref yields an empty list, which leaves the dialog without choices and the
        // summary blank.
        ArrayList<String> items = new ArrayList<>();
        if (pref.equals(KEY_PREFS_DARK_MODE)) {
            items.addAll(Arrays.asList(STR(R.string.Light), STR(R.string.Dark), STR(R.string.System)));
        } else if (pref.equals(KEY_PREFS_LANGUAGE)) {
            // Languages are listed by name, while the stored value is a locale; the two are mapped
            // both ways in selectedIndexForPref and didSelect.
            items.addAll(Arrays.asList(kLocale().supportedlanguages()));
        } else if (pref.equals(KEY_PREFS_BROWSER)) {
            items.addAll(CanaryCoreContextManager.kContext().getBrowserNames());
        }
        return items;
    }

    private int selectedIndexForPref(String pref, ArrayList<String> items) {
        // The theme stores the index itself, so a stored 2 selects System.
        if (pref.equals(KEY_PREFS_DARK_MODE)) {
            return kPreferences().intForKey(pref);
        } else if (pref.equals(KEY_PREFS_LANGUAGE)) {
            // The stored locale is turned into its language name before the search; indexOf gives
            // -1 when the name is not in the list.
            return items.indexOf(kLocale().languageForLocale(kPreferences().stringForKey(pref)));
        }
        // Browser, and any other pref, stores the chosen string itself, so its index is found by
        // equality.
        return items.indexOf(kPreferences().stringForKey(pref));
    }

    /**
     * index is the position tapped in items, which matches optionsForPref's order for the same
     * pref.
     */
    private void didSelect(String pref, ArrayList<String> items, int index) {
        if (pref.equals(KEY_PREFS_DARK_MODE)) {
            // Theme: stores the index, so tapping Dark stores 1, and then applies the theme.
            kPreferences().setInteger(pref, index);
            kTheme().updateTheme();
        } else if (pref.equals(KEY_PREFS_LANGUAGE)) {
            // Language: converts the name back to a locale, stores it and applies it.
            String locale = kLocale().localeForLanguage(items.get(index));
            kPreferences().setString(pref, locale);
            kLocale().setLocale(locale, true);
        } else {
            kPreferences().setString(pref, items.get(index));
        }
    }

    public void setupBottomMenu(Preference option, CCPreferenceBottomMenuOption obj) {
        // Items and the checked index are recomputed on each click, so the dialog reflects the
        // value stored at that moment, not at build time.
        option.setOnPreferenceClickListener(__ -> {
            String pref = obj.pref;
            ArrayList<String> items = optionsForPref(pref);
            // A -1 from selectedIndexForPref leaves no choice checked in the dialog.
            int checked = selectedIndexForPref(pref, items);
            MaterialAlertDialogBuilder bottomMenu = new MaterialAlertDialogBuilder(requireActivity());
            bottomMenu.setTitle(obj.name)
                    .setSingleChoiceItems(items.toArray(new CharSequence[0]), checked, (dialogInterface, i) -> {
                        // Closes the dialog, stores the pick, then rebuilds the screen so this
                        // row's summary shows the new choice.
                        dialogInterface.cancel();
                        didSelect(pref, items, i);
                        refresh();
                    })
                    .setNegativeButton(STR(R.string.Cancel), (dialogInterface, which) -> dialogInterface.cancel());
            // The dialog is shown by the current activity obtained through the panes manager
            // rather than by this fragment.
            kPanes().withCurrentActivity(activity -> activity.showDialog(bottomMenu.create()));
            return true;
        });
        ArrayList<String> items = optionsForPref(obj.pref);
        int selected = selectedIndexForPref(obj.pref, items);
        // The bounds check turns a -1 or out-of-range index into an empty summary: a stored theme
        // 1 shows Dark, and a language not in the list shows nothing.
        option.setSummary(selected >= 0 && selected < items.size() ? items.get(selected) : "");
    }

    //Lifecycle
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Arguments are read before refresh, so initAllOptions builds the right list on first
        // display.
        if (getArguments() != null) {
            type = getArguments().getInt("type", kTypeRoot);
        }
        context = getPreferenceManager().getContext();
        // The screen is created once; later refreshes empty and refill it instead of replacing it.
        screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Accounts may have been added, renamed or removed on the screens this one opened.
        refresh();
        // Assumes a CCActivity host; the title is set on both the action bar and the toolbar only
        // when an action bar exists.
        CCActivity activity = (CCActivity) getActivity();
        activity.invalidateOptionsMenu();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(fragmentTitle());
            activity.setToolBarTitle(fragmentTitle());
        }
        kAnalytics().trackScreen(getClass().getSimpleName(), getContext());
    }

    //Refresh
    public void refresh() {
        // A fresh list is needed because initAllOptions only appends.
        options = new ArrayList<>();
        initAllOptions();
        // Cleared before repopulating, otherwise every refresh would add a second copy of each
        // category.
        screen.removeAll();
        populatePreferences(screen, context);
    }
}
