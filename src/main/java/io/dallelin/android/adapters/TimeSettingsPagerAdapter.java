/*
 * Builds one SnoozeSettingFragment per time-settings page and passes it that page's key prefix.
 * Page titles come from a parallel array. The adapter is given the FragmentActivity found by
 * unwrapping the preference tab's context.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import io.dallelin.android.R;
import io.dallelin.android.fragments.SnoozeSettingFragment;
import io.dallelin.android.objects.CCPreferenceTab;

import managers.server.CanaryCoreSnoozeManager;

import shared.CCLocalizationManager;

/**
 * Pages of the times settings: the snooze, SecureSend expiry and send-later options, each a
 * SnoozeSettingFragment for its own key prefix.
 */
public class TimeSettingsPagerAdapter extends FragmentStateAdapter {

    /**
     * prefixes and titles are indexed by page position. getItemCount counts prefixes, so titles
     * must have an entry for each prefix: page 1 is SECURE_SEND_PREFIX with the Securesend title.
     */
    private static final String[] prefixes = {
            CanaryCoreSnoozeManager.SNOOZE_PREFIX,
            CanaryCoreSnoozeManager.SECURE_SEND_PREFIX,
            CanaryCoreSnoozeManager.SEND_LATER_PREFIX
    };
    private static final int[] titles = { R.string.Snooze, R.string.Securesend, R.string.Send_Later };

    public TimeSettingsPagerAdapter(CCPreferenceTab tab) {
        // FragmentStateAdapter needs a FragmentActivity, which the tab's context provides only
        // after unwrapping.
        super(activityForContext(tab.getContext()));
    }

    /**
     * The preference's context wraps the activity that hosts the settings.
     */
    private static FragmentActivity activityForContext(Context context) {
        // Each ContextWrapper is peeled off until a FragmentActivity is reached. If the chain ends
        // on some other context, the cast below throws ClassCastException.
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (FragmentActivity) context;
    }

    public String getPageTitle(int position) {
        return CCLocalizationManager.STR(titles[position]);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each call builds a new fragment, and the prefix alone decides which settings it edits.
        return new SnoozeSettingFragment(prefixes[position]);
    }

    @Override
    public int getItemCount() {
        return prefixes.length;
    }
}
