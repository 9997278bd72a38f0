/*
 * Builds a settings screen in code with one category of five CCPreferenceSnooze rows, one per
 * snooze option tag. Every row gets the fragment's prefix, so the screen edits the settings for
 * that prefix. The prefix comes from the one-argument constructor; the empty constructor leaves it
 * null.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import io.dallelin.android.objects.CCPreferenceFragment;
import io.dallelin.android.objects.CCPreferenceSnooze;

import shared.CCAnalyticsManager;

public class SnoozeSettingFragment extends CCPreferenceFragment {
    private String prefix;

    public SnoozeSettingFragment() {

    }

    public SnoozeSettingFragment(String tag) {
        // The argument is stored as the prefix that each row receives, not as a fragment tag.
        this.prefix = tag;
    }

    // Helpers
    private CCPreferenceSnooze getSnoozePreference(String tag, Context context) {
        CCPreferenceSnooze snoozePreference = new CCPreferenceSnooze(context);
        snoozePreference.snoozeOption = tag;
        snoozePreference.prefix = this.prefix;
        // The title is refreshed only after both the option and the prefix are set, because it is
        // built from them.
        snoozePreference.refreshTitle();

        return snoozePreference;
    }

    private void populatePreferences(PreferenceScreen root, Context context) {
        PreferenceCategory category = new PreferenceCategory(context);
        root.addPreference(category);

        // Rows appear in this order. The first four tags are the same ones SnoozeBottomSheet uses
        // for its wake-time lookups.
        category.addPreference(this.getSnoozePreference("SNOOZE_TODAY", context));
        category.addPreference(this.getSnoozePreference("SNOOZE_TOMORROW", context));
        category.addPreference(this.getSnoozePreference("SNOOZE_WEEKEND", context));
        category.addPreference(this.getSnoozePreference("SNOOZE_WEEK", context));
        category.addPreference(this.getSnoozePreference("SNOOZE_DATE", context));
    }

    // Implementation
    //- PreferenceFragment
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager manager = this.getPreferenceManager();
        Context context = manager.getContext();
        // The screen uses the preference manager's context and is filled before being installed
        // with setPreferenceScreen.
        PreferenceScreen root = manager.createPreferenceScreen(context);
        this.populatePreferences(root, context);

        this.setPreferenceScreen(root);
    }

    //- Fragment LifeCycle
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screens are tracked by the simple class name.
        CCAnalyticsManager.kAnalytics().trackScreen(this.getClass().getSimpleName(), this.getContext());
    }

    //- Fragment (Logic)
    public void refresh() {}
}
