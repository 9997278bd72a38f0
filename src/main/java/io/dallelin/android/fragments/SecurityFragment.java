/*
 * Builds the security settings screen from a flat list of option objects and keeps it in step with
 * the stored preferences. refresh rebuilds that list in initAllOptions, clears the screen, and
 * then populatePreferences turns each entry into a category, a switch, a tappable row, a
 * single-choice dialog row or a greyed caption. Switch taps go through handleSwitchToggle. It
 * checks whether the encryption feature is unlocked, then either flips the stored boolean or asks
 * the PGP manager to change state, and afterwards resets the switch or rebuilds the screen. While
 * the view exists, an observer on preference-update notifications runs refresh on the main thread
 * for the keys this screen shows.
 */
package io.dallelin.android.fragments;

import static async.Executor.executeOnMainThread;
import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreEnterpriseManager.kEnterprise;
import static managers.CanaryCoreFeatureManager.kFeatures;
import static managers.CanaryCoreNotificationService.kNotificationPrefsUpdated;
import static managers.CanaryCoreNotificationService.kNotifications;
import static managers.pgp.CanaryCorePGPManager.kPGP;
import static managers.preferences.CCEncryptionManager.kEncrypt;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_CRYPT;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_CRYPT_ENCRYPT_BY_DEFAULT;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_CRYPT_OR_PGP_DEFAULT;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_ENCRYPT_MESSAGE;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_REMOTE_CONTENT;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_SIGN_MESSAGE;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_USE_ANALYTICS;
import static managers.preferences.CanaryCorePreferencesManager.kPreferences;
import static shared.CCAnalyticsManager.kAnalytics;
import static shared.CCLocalizationManager.STR;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import classes.CCSection;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.dallelin.android.R;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceBottomMenuOption;
import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceMoreOption;
import io.dallelin.android.objects.CCPreferenceSwitchOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observer;

import managers.CCFeatureType;

import shared.CCLinkSession;

public class SecurityFragment extends CCPreferenceFragment {

    /**
     * Set once in onCreatePreferences and reused by every refresh, so refresh must not run before
     * that method.
     */
    Context context;
    PreferenceScreen screen;
    /**
     * Created in onCreateView and removed in onDestroyView under the same notification name, so it
     * only reacts while a view exists.
     */
    Observer observer;
    /**
     * Raw list mixing CCSection, option objects and plain strings in display order; it is replaced
     * by a new list on every refresh.
     */
    ArrayList options;

    //Populator
    private void populatePreferences(PreferenceScreen screen, Context context){

        //setup
        Preference option;
        // Holds the most recently added section, and each later row is added into it; this is why
        // initAllOptions opens every group with a CCSection.
        PreferenceCategory category = null;

        //Loop
        for(Object object : options){

            //check
            if(object instanceof CCSection){

                //cast
                CCSection section = (CCSection)object;

                // inline category
                category = new PreferenceCategory(context);
                category.setTitle(section.title);
                screen.addPreference(category);

            }

            //more option
            else if(object instanceof CCPreferenceMoreOption){

                //cast
                CCPreferenceMoreOption obj = (CCPreferenceMoreOption)object;

                //alloc
                option = new Preference(context);
                option.setTitle(obj.name);
                // For option types other than 0 the listener below is null, so tapping the row
                // does nothing.
                category.addPreference(option);
                option.setOnPreferenceClickListener(getPreferencesMoreListener(obj));

            }

            //switch option
            else if(object instanceof CCPreferenceSwitchOption){

                //cast
                CCPreferenceSwitchOption obj = (CCPreferenceSwitchOption)object;

                //alloc
                SwitchPreferenceCompat switcher = new SwitchPreferenceCompat(context);
                switcher.setWidgetLayoutResource(R.layout.preference_material_switch);
                switcher.setTitle(obj.name);
                // Enterprise-enforced preferences are still shown with their value but cannot be
                // toggled; setCheckedForPref applies the same rule again.
                switcher.setEnabled(!kEnterprise().shouldEnforcePreference(obj.pref));
                setCheckedForPref(obj.pref, switcher);
                // A click listener, not a change listener, drives the update, because
                // handleSwitchToggle reads and writes the stored value itself; returning true
                // marks the click as handled.
                switcher.setOnPreferenceClickListener(view -> {
                    handleSwitchToggle(obj.pref, switcher);
                    return true;
                });
                category.addPreference(switcher);

            }

            //menu option
            else if(object instanceof CCPreferenceBottomMenuOption){

                //cast
                CCPreferenceBottomMenuOption obj = (CCPreferenceBottomMenuOption)object;

                //alloc
                option = new Preference(context);
                option.setTitle(obj.name);
                category.addPreference(option);
                // setupBottomSheet sets this row's summary, its enabled state and the click
                // listener that opens the choice dialog.
                setupBottomSheet(option, obj);

            }

            //Text
            else if(object instanceof String){

                // unclickable with grey
                option = new Preference(context);
                option.setSummary((String)object);
                // Disabled so the text renders grey and cannot be tapped, serving as a caption for
                // the row above it.
                option.setEnabled(false);
                category.addPreference(option);

            }

        }

    }

    //Setup
    private void setCheckedForPref(String pref, SwitchPreferenceCompat x){

        // enterprise?
        x.setEnabled(!kEnterprise().shouldEnforcePreference(pref));

        // pgp?
        if(pref.equals(KEY_PREFS_PGP_MANAGEMENT)){
            // The PGP and Securesend switches show what the encryption manager reports as usable
            // rather than a stored flag; every other key is read as a stored boolean.
            x.setChecked(kEncrypt().canUsePGP());
        }

        // cc?
        else if(pref.equals(KEY_PREFS_CRYPT)){
            x.setChecked(kEncrypt().canUseLinks());
        }

        // parent?
        else{
            x.setChecked(kPreferences().boolForKey(pref));
        }

    }
    /**
     * Side effects after a stored value changes. KEY_PREFS_CRYPT rebuilds the screen, because the
     * Securesend section gains or loses its Encrypt by Default row. The analytics key asks the
     * analytics manager to validate. Other keys need nothing beyond the stored value.
     */
    void updateForPref(String pref){

        // cc key changed?
        if(pref.equals(KEY_PREFS_CRYPT)){
            refresh();
        }

        // analytics used changed?
        else if(pref.equals(KEY_PREFS_USE_ANALYTICS)){
            kAnalytics().validate();
        }

    }
    /**
     * Maps a link session to switch state. Authenticated gives on, enabled and Connected.
     * Authenticating gives on but disabled and Authenticating. Any other state gives off, enabled
     * and Disconnected.
     */
    void updateForSession(CCLinkSession session, SwitchPreferenceCompat switcher){
        if(session.isAuthenticated()){
            switcher.setChecked(true);
            switcher.setEnabled(true);
            switcher.setSummary(R.string.Connected);
        }
        else if(session.isAuthenticating()){
            switcher.setChecked(true);
            switcher.setEnabled(false);
            switcher.setSummary(R.string.Authenticating);
        }
        else{
            switcher.setChecked(false);
            switcher.setEnabled(true);
            switcher.setSummary(R.string.Disconnected);
        }
    }

    //Title
    public String fragmentTitle(){
        // Used in onResume for both the action bar and the toolbar title.
        return STR(R.string.Security);
    }

    //Options
    public Preference.OnPreferenceClickListener getPreferencesMoreListener(CCPreferenceMoreOption option){

        // Only type 0 (push) gets a listener, and it chooses its pane by the option's string ID;
        // both push rows built in initAllOptions use type 0.
        switch(option.type){

            // push option
            case 0:
                return view -> {
                    if(option.ID == R.string.Manage_Keys){
                        kPanes().showPGPKeyFragment();
                    }
                    else if(option.ID == R.string.Protect_App_Access){
                        kPanes().showProtectAppAccessPane();
                    }
                    return true;
                };

            default:
                return null;

        }

    }
    /**
     * Handles a switch tap for any key. The PGP and Securesend keys require the encryption feature
     * to be unlocked. PGP changes go through the PGP manager asynchronously, while every other key
     * just flips its stored boolean.
     */
    public void handleSwitchToggle(String pref, SwitchPreferenceCompat switcher){

        // pgp management or encryption feature?
        if(pref.equals(KEY_PREFS_PGP_MANAGEMENT)){

            // feature locked?
            if(!kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeEncryption)){
                kPanes().showPremiumPane();
                // The switch has already flipped on tap, so it is reset from the real state after
                // the premium pane is shown.
                setCheckedForPref(pref, switcher);
                return;
            }

            // turning on?
            else if(kEncrypt().canUsePGP() == false){

                // The direction is decided from canUsePGP, not from the switch: when PGP is not
                // usable, state 1 is requested. On success refresh rebuilds the screen so the
                // extra PGP rows appear; on failure the switch is reset to what canUsePGP reports.
                kPGP().setState(1, () -> {

                    // sync
                    refresh();

                }, () -> {

                    // restore switch state
                    setCheckedForPref(pref, switcher);

                });

            }

            // other wise, turning off
            else{

                // Turning off mirrors the branch above with state 0; a refresh removes the PGP
                // rows that depend on canUsePGP.
                kPGP().setState(0, () -> {

                    // sync
                    refresh();

                }, () -> {

                    // restore switch state
                    setCheckedForPref(pref, switcher);

                });


            }

        }

        // cc or encryption feature?
        else if(pref.equals(KEY_PREFS_CRYPT)){

            // feature locked?
            if(!kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeEncryption)){
                kPanes().showPremiumPane();
                setCheckedForPref(pref, switcher);
                return;
            }

            // good
            kPreferences().toggleBoolForKey(pref);
            // For KEY_PREFS_CRYPT this rebuilds the whole screen, so the switch is recreated from
            // canUseLinks.
            updateForPref(pref);

        }

        // parent
        else{
            // Flips the stored value instead of reading the switch, so a stored false becomes true
            // and matches the switch the tap just turned on.
            kPreferences().toggleBoolForKey(pref);
            updateForPref(pref);
        }

    }
    /**
     * Appends entries in display order. The rows below each Enabled switch are added only while
     * the encryption manager reports PGP or links usable, so they appear or vanish only on the
     * next refresh.
     */
    public void initAllOptions(){

        // general
        options.add(new CCSection(R.string.General));
        options.add(new CCPreferenceMoreOption(R.string.Protect_App_Access, 0));
        // Plain strings become greyed caption rows placed under the entry before them.
        options.add(STR(R.string.Secure_Canary_with_a_passcode));
        options.add(new CCPreferenceSwitchOption(R.string.Load_Remote_Content, KEY_PREFS_REMOTE_CONTENT));
        options.add(new CCPreferenceSwitchOption(R.string.Analytics, KEY_PREFS_USE_ANALYTICS));
        options.add(STR(R.string.Share_anonymized_usage_and_crash_data_to_help_guide_app_development));

        // encryption
        options.add(new CCSection(R.string.Encryption));
        // This row stores a 1-based index into the choices from optionsForPref.
        options.add(new CCPreferenceBottomMenuOption(R.string.Preferred_Encryption_Option, KEY_PREFS_CRYPT_OR_PGP_DEFAULT));

        // pgp
        options.add(new CCSection(R.string.PGP));
        options.add(new CCPreferenceSwitchOption(R.string.Enabled, KEY_PREFS_PGP_MANAGEMENT));
        // The inner braces only group the rows that depend on PGP being usable.
        if(kEncrypt().canUsePGP()){
            {
                options.add(new CCPreferenceSwitchOption(R.string.Encrypt_by_Default, KEY_PREFS_ENCRYPT_MESSAGE));
                options.add(new CCPreferenceSwitchOption(R.string.Sign_by_Default, KEY_PREFS_SIGN_MESSAGE));
                options.add(new CCPreferenceMoreOption(R.string.Manage_Keys, 0));
            }
        }

        // secure send
        options.add(new CCSection(R.string.Securesend));
        options.add(new CCPreferenceSwitchOption(R.string.Enabled, KEY_PREFS_CRYPT));
        if(kEncrypt().canUseLinks()){
            {
                options.add(new CCPreferenceSwitchOption(R.string.Encrypt_by_Default, KEY_PREFS_CRYPT_ENCRYPT_BY_DEFAULT));
            }
        }

    }

    //Lifecycle
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The screen is built in code rather than from a resource, and refresh fills it; context
        // and screen must be set first because refresh uses both.
        context = getPreferenceManager().getContext();
        screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);
        refresh();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reacts only to keys that change what this screen shows. The rebuild is posted through
        // executeOnMainThread because refresh recreates preference views.
        observer = (o, arg) -> {

            // relevant pref updated?
            if((arg instanceof String && arg.equals(KEY_PREFS_PGP_MANAGEMENT)) ||
                    arg.equals(KEY_PREFS_REMOTE_CONTENT) ||
                    arg.equals(KEY_PREFS_USE_ANALYTICS) ||
                    arg.equals(KEY_PREFS_CRYPT) ||
                    arg.equals(KEY_PREFS_CRYPT_OR_PGP_DEFAULT)){
                executeOnMainThread(this::refresh);
            }

        };
        // Registration is paired with removal in onDestroyView.
        kNotifications().addObserver(kNotificationPrefsUpdated, observer);
        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        kNotifications().removeObserver(kNotificationPrefsUpdated, observer);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Asks the activity to rebuild its options menu when this screen stops being in front.
        getActivity().invalidateOptionsMenu();
    }
    @Override
    public void onResume() {
        super.onResume();
        // On return the current activity's menu is rebuilt, and the title is set only when the
        // activity has a support action bar.
        kPanes().withCurrentActivity(activity -> {
            activity.invalidateOptionsMenu();
        });
        CCActivity activity = (CCActivity)getActivity();
        if(activity.getSupportActionBar() != null){
            activity.getSupportActionBar().setTitle(fragmentTitle());
            activity.setToolBarTitle(fragmentTitle());
        }
        // Screens are tracked by the class's simple name.
        kAnalytics().trackScreen(getClass().getSimpleName(), getContext());
    }

    //Refresh
    public void refresh(){
        // Order matters: the options are built first and the screen is cleared before
        // repopulating, so rows are never duplicated.
        options = new ArrayList<>();
        initAllOptions();
        screen.removeAll();
        populatePreferences(screen, context);
    }

    //Bottom Sheet Utils
    private ArrayList<String> optionsForPref(String pref){
        // Only KEY_PREFS_CRYPT_OR_PGP_DEFAULT has choices; any other key gets an empty list. The
        // order fixes the stored values: PGP is 1, Securesend is 2 and Last Used is 3.
        ArrayList<String> items = new ArrayList<>();
        if(pref.equals(KEY_PREFS_CRYPT_OR_PGP_DEFAULT)){
            items.addAll(Arrays.asList(
                    STR(R.string.PGP),
                    STR(R.string.Securesend),
                    STR(R.string.Last_Used)
            ));
        }
        return items;
    }
    public void setupBottomSheet(Preference option, CCPreferenceBottomMenuOption obj){

        //setup
        int checked = -1;
        String pref = obj.pref;
        ArrayList<String> items = optionsForPref(pref);
        // Returns the 0-based index to pre-select, or -1 for none, and sets the row summary as a
        // side effect.
        checked = setupSelectedValue(obj, option, items);
        // A fresh dialog is built for the row on every refresh, using the hosting activity.
        MaterialAlertDialogBuilder bottomMenu = new MaterialAlertDialogBuilder(getActivity());

        // enterprise
        option.setEnabled(!kEnterprise().shouldEnforcePreference(obj.pref));

        //Alert
        bottomMenu.setTitle(obj.name)
                .setSingleChoiceItems(items.toArray(new CharSequence[0]), checked, (dialogInterface, i) -> {

                    // settings value
                    String selection = items.get(i);
                    option.setSummary(selection);

                    // is default encryption setting?
                    if(pref.equals(KEY_PREFS_CRYPT_OR_PGP_DEFAULT)){
                        // Stores the 1-based position, so picking Securesend at index 1 saves 2.
                        kPreferences().setInteger(pref, items.indexOf(selection) + 1);
                    }

                    // cancel bottom menu
                    dialogInterface.cancel();
                    // For this key updateForPref has no further effect; the new summary was
                    // already set above.
                    updateForPref(pref);

                })
                .setNegativeButton(STR(R.string.Cancel), (dialogInterface, which) -> dialogInterface.cancel());

        // create
        AlertDialog dialog = bottomMenu.create();

        // click listener
        option.setOnPreferenceClickListener(__ -> {
            // The prepared dialog is shown through the current activity's showDialog rather than
            // directly.
            kPanes().withCurrentActivity(activity -> {
                activity.showDialog(dialog);
            });
            return true;
        });

    }
    /**
     * Converts the stored integer to a 0-based dialog index and sets the row summary. For example,
     * a stored 3 gives index 2 and the summary Last Used. A value that is not an Integer falls
     * back to index 0, which shows PGP. A null pref shows Unassigned and returns -1, so no choice
     * is checked.
     */
    public int setupSelectedValue(CCPreferenceBottomMenuOption obj, Preference option, ArrayList<String> items){

        //setup
        int checked = -1;

        // check pref
        if(obj.pref != null){

            // convert int to index
            if(kPreferences().objectForKey(obj.pref) instanceof Integer && obj.pref.equals(KEY_PREFS_CRYPT_OR_PGP_DEFAULT)){
                // Subtracting 1 undoes the 1-based storage written in setupBottomSheet.
                checked = kPreferences().intForKey(obj.pref) - 1;
            }
            else{
                checked = 0;
            }

            // checked?
            if(checked != -1){
                // Relies on the index being within the items list from optionsForPref.
                String value = items.get(checked);
                option.setSummary(value);
            }

            // nothing set
            else{
                option.setSummary("");
            }

        }

        // no pref
        else{
            option.setSummary(STR(R.string.Unassigned));
            checked = -1;
        }

        return checked;

    }

}
