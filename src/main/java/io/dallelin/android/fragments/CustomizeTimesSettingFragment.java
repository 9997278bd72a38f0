/*
 * Builds its preference screen in code, with one untitled category holding a single
 * CCPreferenceTab. onCreatePreferences creates the screen from the preference manager, fills it
 * through populatePreferences and installs it. onResume sets the action-bar and toolbar titles to
 * the localized Customize Times string and tracks the screen under the class's simple name.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import io.dallelin.android.R;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceTab;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

@SuppressWarnings("unused")
public class CustomizeTimesSettingFragment extends CCPreferenceFragment {

    private CCPreferenceTab getTabPreference(Context context){

        return new CCPreferenceTab(context);
    }

    private void populatePreferences(PreferenceScreen preferenceScreen, Context context) {

        // The category is added to the screen before it gets its child, so the category is already
        // attached to the screen's preference manager when the tab is added.
        PreferenceCategory category = new PreferenceCategory(context);
        preferenceScreen.addPreference(category);
        category.addPreference(getTabPreference(context));

    }


    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Customize_Times);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The screen and its preferences are built with the preference manager's context, and the
        // screen comes from the same manager.
        Context context = getPreferenceManager().getContext();
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(context);
        populatePreferences(preferenceScreen, context);
        setPreferenceScreen(preferenceScreen);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The cast expects the host activity to be a CCActivity.
        CCActivity activity = (CCActivity) getActivity();

        // Both titles are set only when a support action bar exists; otherwise the toolbar title
        // is left unchanged.
        if(activity.getSupportActionBar() != null){
            activity.getSupportActionBar().setTitle(fragmentTitle());
            activity.setToolBarTitle(fragmentTitle());
        }
        
        CCAnalyticsManager.kAnalytics().trackScreen(getClass().getSimpleName(), getContext());
    }


    /**
     * Intentionally a no-op; this screen has nothing to redraw.
     */
    public void refresh() {

    }

}
