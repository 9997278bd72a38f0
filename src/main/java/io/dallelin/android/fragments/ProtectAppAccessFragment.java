/*
 * Builds the settings screen that turns app-access protection on and off and sets how often it
 * asks. onCreatePreferences fills a list of option objects in initAllOptions, and
 * populatePreferences turns each one into a Preference widget. The switch and the frequency dialog
 * share one stored integer under KEY_PREFS_PROTECT_APP_ACCESS. That integer is an index into the
 * labels from optionsForPref: 0 is Never, 1 is Always and so on. Turning protection on from the
 * off state goes through checkAuthCapability, whose callbacks write 1 or 0. Every change ends in
 * updatePreference, which depends on the exact layout initAllOptions produces.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import classes.CCSection;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceBottomMenuOption;
import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceMoreOption;
import io.dallelin.android.objects.CCPreferenceSwitchOption;

import java.util.ArrayList;
import java.util.Arrays;

import managers.preferences.CanaryCorePreferencesManager;

import shared.CCAnalyticsManager;
import shared.CCAuthManager;
import shared.CCLocalizationManager;
import shared.impls.AuthCallback;

public class ProtectAppAccessFragment extends CCPreferenceFragment {
    /**
     * Mixed list of CCSection, option objects and plain Strings, read in order by
     * populatePreferences; it is null until onCreatePreferences creates it.
     */
    private ArrayList options;

    /**
     * The position of each label is the stored integer it stands for: index 2 is "After 15
     * Minutes" and index 4 is "After 1 Hour". Any other key gets an empty list.
     */
    private ArrayList<String> optionsForPref(String key) {
        ArrayList<String> result = new ArrayList<>();

        if (key.equals(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS))
            result.addAll(
                    Arrays.asList(
                            CCLocalizationManager.STR(R.string.Never),
                            CCLocalizationManager.STR(R.string.Always),
                            CCLocalizationManager.STR(R.string.After_15_Minutes),
                            CCLocalizationManager.STR(R.string.After_30_Minutes),
                            CCLocalizationManager.STR(R.string.After_1_Hour)
                    )
            );

        return result;
    }

    /**
     * Each non-section entry goes into the most recently created category, so the list must start
     * with a CCSection or preferenceCategory is still null when the first widget is added.
     */
    private void populatePreferences(PreferenceScreen preferenceScreen, Context preferenceContext){
        PreferenceCategory preferenceCategory = null;

        for (Object opt : this.options) {
            if (opt instanceof CCSection) {
                CCSection optSection = (CCSection) opt;

                preferenceCategory = new PreferenceCategory(preferenceContext);
                preferenceCategory.setTitle(optSection.title);
                preferenceScreen.addPreference(preferenceCategory);
            }

            else if (opt instanceof CCPreferenceSwitchOption) {
                CCPreferenceSwitchOption opt_ = (CCPreferenceSwitchOption) opt;

                SwitchPreferenceCompat switchPreference = new SwitchPreferenceCompat(preferenceContext);
                switchPreference.setWidgetLayoutResource(R.layout.preference_material_switch);
                switchPreference.setTitle(opt_.name);
                // The initial checked state comes from the stored preference, not from any saved
                // widget state.
                switchPreference.setChecked(CanaryCorePreferencesManager.kPreferences().boolForKey(opt_.pref));

                preferenceCategory.addPreference(switchPreference);

                // The handler works from the stored value, not the widget's own state, and ends
                // with updatePreference re-syncing the checked state from storage.
                switchPreference.setOnPreferenceClickListener(clickedPreference -> {
                    this.handleSwitchToggle(opt_.pref);
                    return true;
                });
            }

            else if (opt instanceof CCPreferenceMoreOption){
                CCPreferenceMoreOption opt_ = (CCPreferenceMoreOption) opt;

                // A "more" option gets only a title row with no click action attached.
                Preference preference = new Preference(preferenceContext);
                preference.setTitle(opt_.name);
                preferenceCategory.addPreference(preference);

            }

            else if (opt instanceof CCPreferenceBottomMenuOption) {
                CCPreferenceBottomMenuOption opt_ = (CCPreferenceBottomMenuOption) opt;

                Preference preference = new Preference(preferenceContext);
                preference.setTitle(opt_.name);

                preferenceCategory.addPreference(preference);

                // The title is set here, while setupBottomSheet adds the current value as the
                // summary and wires the selection dialog.
                setupBottomSheet(preference, opt_);

            }

            else if (opt instanceof String){
                // A plain String becomes a summary-only row, used for explanatory notes under the
                // options.
                Preference preference = new Preference(preferenceContext);
                preference.setSummary((String)opt);
                preferenceCategory.addPreference(preference);
            }

        }
    }

    /**
     * Asks the auth manager whether protection can be enabled. Having biometric or password auth
     * writes 1 (Always). Cancelling writes 0 (Never). Each outcome then refreshes the switch and
     * the frequency summary.
     */
    public void checkAuthCapability() {
        CCAuthManager.kAuth().canEnableProtectApp(
		                             new AuthCallback() {
			                             @Override
			                             public void canUseBioAuth() {
				                             CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS, 1);
				                             updatePreference(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS);
			                             }

			                             @Override
			                             public void canUsePassword() {
				                             CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS, 1);
				                             updatePreference(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS);
			                             }

			                             @Override
			                             public void onCancel() {
				                             CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS, 0);
				                             updatePreference(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS);
			                             }
		                             }
        );
    }

    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Protect_App_Access);
    }

    public void handleSwitchToggle(String key) {
        // Switching off writes 0 directly. Switching on never writes a value here and leaves it to
        // the auth check callbacks.
        if (CanaryCorePreferencesManager.kPreferences().boolForKey(key)) {
            CanaryCorePreferencesManager.kPreferences().setInteger(key, 0);
        }
        else {
            this.checkAuthCapability();
        }

        this.updatePreference(key);
    }

    /**
     * The order matters: updatePreference expects the switch to be child 0 and the frequency row
     * child 1 of the first category. Both options use the same key, so they show one value.
     */
    public void initAllOptions() {
        this.options.add(
                new CCSection(R.string.Protect_App_Access)
        );

        this.options.add(new CCPreferenceSwitchOption(R.string.Protect_App_Access, CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS));
        this.options.add(new CCPreferenceBottomMenuOption(R.string.Check_Frequency, CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS));
        this.options.add(CCLocalizationManager.STR(R.string.You_can_always_use_a_device_password_in_case_Biometric_auth_fails));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context preferenceContext = getPreferenceManager().getContext();
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(preferenceContext);

        // A fresh list on every call keeps a recreated screen from repeating entries.
        this.options = new ArrayList();

        this.initAllOptions();
        this.populatePreferences(preferenceScreen, preferenceContext);
        
        // updatePreference reads getPreferenceScreen, so it only works once the screen is attached
        // here.
        setPreferenceScreen(preferenceScreen);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
	    super.onResume();
        // The host activity must be a CCActivity, or this cast fails.
        CCActivity activity = (CCActivity) getActivity();

        // Both titles are set only when the activity has a support action bar.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(this.fragmentTitle());
            activity.setToolBarTitle((this.fragmentTitle()));
        }

	    CCAnalyticsManager.kAnalytics().trackScreen(this.getClass().getSimpleName(), this.getContext());
    }

    /**
     * The labels are built once and captured by the listeners, so dialog positions and stored
     * indices use the same list.
     */
    public void setupBottomSheet(Preference mPreference, CCPreferenceBottomMenuOption opt) {
        String key = opt.pref;
        ArrayList<String> arrayList = optionsForPref(key);

        setupSelectedValue(opt, mPreference, arrayList);

        mPreference.setOnPreferenceClickListener(clickedPreference -> {
            // The value is re-read on each click so the dialog preselects the current choice. -1
            // leaves no item checked.
            int index1 = setupSelectedValue(opt, mPreference, arrayList);
            MaterialAlertDialogBuilder _dialog = new MaterialAlertDialogBuilder(getActivity());

            _dialog.setTitle(opt.name)
                    .setSingleChoiceItems((CharSequence[]) arrayList.toArray(new CharSequence[0]), index1,
                            (dialog, mIndex) -> {
                                String _selectedTitle = arrayList.get(mIndex);

                                mPreference.setSummary(_selectedTitle);

                                // If protection is off and the user picks anything but Never
                                // (index > 0), the auth check runs first. The picked index is then
                                // stored, e.g. 3 for "After 30 Minutes". Picking Never stores 0
                                // with no check.
                                if (key.equals(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS)) {
                                    if (!CanaryCorePreferencesManager.kPreferences().boolForKey(key))
                                        if (arrayList.indexOf(_selectedTitle) > 0)
                                            this.checkAuthCapability();

                                    CanaryCorePreferencesManager.kPreferences().setInteger(key, arrayList.indexOf(_selectedTitle));
                                    dialog.cancel();

                                }

                                this.updatePreference(key);
                            }
                    )
                    .setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialog, which) -> {
                        dialog.cancel();
                    });

            // The dialog is shown through the current activity from the panes manager, not through
            // this fragment.
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                activity.showDialog(_dialog.create());
            });

            return true;
        });

    }
	
	/**
	 * A String value is matched against the labels by text. Any other value is read as an integer
	 * index, which must be -1 or within the label list for get to succeed. -1 clears the summary,
	 * and a null key shows Unassigned. The return is the index the dialog preselects.
	 */
	public int setupSelectedValue(CCPreferenceBottomMenuOption opt, Preference mPreference, ArrayList<String> mArrayList) {
        int index = -1;

        if (opt.pref != null) {
            Object obj = CanaryCorePreferencesManager.kPreferences().objectForKey(opt.pref);
            String selectedTitle = "";

            if (obj instanceof String)
                index = mArrayList.indexOf(obj);
            else
                index = CanaryCorePreferencesManager.kPreferences().intForKey(opt.pref);

            if (index != -1) {
                selectedTitle = mArrayList.get(index);
                mPreference.setSummary(selectedTitle);
            }
            else mPreference.setSummary("");

        }

        else mPreference.setSummary(CCLocalizationManager.STR(R.string.Unassigned));

        return index;
    }

    /**
     * Looks up the switch and frequency row by position, sets the checked state from the stored
     * value and uses the stored integer as the label index. For example, 1 gives "Always". Only
     * KEY_PREFS_PROTECT_APP_ACCESS has labels.
     */
    public void updatePreference(String key) {
        PreferenceCategory preferenceCategory = (PreferenceCategory) getPreferenceScreen().getPreference(0);
        SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) preferenceCategory.getPreference(0);

        switchPreferenceCompat.setChecked(CanaryCorePreferencesManager.kPreferences().boolForKey(key));

        ArrayList<String> arrayList = optionsForPref(key);
        String summary = arrayList.get(CanaryCorePreferencesManager.kPreferences().intForKey(key));

        preferenceCategory.getPreference(1).setSummary(summary);
    }
}
