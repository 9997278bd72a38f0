/*
 * Shows a dashboard section header with the section's title and a localized "See All" label on the
 * more button.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderDashboardSectionBinding;

import shared.CCLocalizationManager;

public class DashboardSectionViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderDashboardSectionBinding outlets;

    public DashboardSectionViewHolder(View view) {
        super(view);
        outlets = ViewHolderDashboardSectionBinding.bind(view);
    }

    public void updateWithSection(CCSection section) {
        // The section must not be null, because its title is read without a check.
        outlets.sectionHeader.setText(section.title);
        outlets.moreButton.setText(CCLocalizationManager.STR(R.string.See_All));
    }
}
