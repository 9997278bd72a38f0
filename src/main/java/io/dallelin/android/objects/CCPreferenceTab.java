/*
 * Preference row that hosts a tab strip over a ViewPager2, with pages and their titles supplied by
 * a time settings pager adapter created for this preference. Each bind builds a fresh adapter,
 * links the tabs to the pages so each tab takes the adapter's page title, and makes the tabs fixed
 * and filling the full row width.
 */
package io.dallelin.android.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import io.dallelin.android.R;
import io.dallelin.android.adapters.TimeSettingsPagerAdapter;

public class CCPreferenceTab extends Preference {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private TimeSettingsPagerAdapter adapter;

    public CCPreferenceTab(Context context) {
        super(context);
        initialize();
    }

    public CCPreferenceTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CCPreferenceTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CCPreferenceTab(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        setLayoutResource(R.layout.preference_tab);
        setWidgetLayoutResource(R.layout.preference_tab);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        tabLayout = (TabLayout) holder.findViewById(R.id.tabLayout);
        viewPager = (ViewPager2) holder.findViewById(R.id.viewpager);

        // If the bound layout lacks either view, the row is shown without tabs and no adapter is
        // made.
        if(tabLayout != null && viewPager != null) {
            adapter = new TimeSettingsPagerAdapter(this);
            viewPager.setAdapter(adapter);

            // attach creates the tabs from the adapter's page count and keeps tab selection and
            // page swipes in step.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(adapter.getPageTitle(position))).attach();
            tabLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Fixed mode with fill gravity splits the width evenly across the tabs instead of
            // scrolling them.
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
    }
}
