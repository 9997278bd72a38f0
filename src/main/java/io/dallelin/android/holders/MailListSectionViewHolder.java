/*
 * Header row in the mail list showing a section title. Only a section whose title matches the
 * localized Pinned string, ignoring case, shows a collapse button, and its arrow follows the
 * pinned-section preference. The click action for that button is supplied from outside through
 * setCollapsibleIconClickListener.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderMailListSectionBinding;

import managers.preferences.CanaryCorePreferencesManager;

import resource.LocalStrings;

import shared.CCLocalizationManager;

public class MailListSectionViewHolder extends RecyclerView.ViewHolder {

    ViewHolderMailListSectionBinding outlets;
    CCSection section;

    public MailListSectionViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderMailListSectionBinding.bind(itemView);
    }

    public ItemDetailsLookup.ItemDetails getItemDetails() {
        return new ItemDetailsLookup.ItemDetails() {
            @Override
            public int getPosition() {
                return getAdapterPosition();
            }

            @Override
            public String getSelectionKey() {
                // The key is the header text, so two sections with the same title share one
                // selection key.
                return outlets.sectionHeader.getText().toString();
            }
        };
    }

    public void setCollapsibleIconClickListener(View.OnClickListener onClickListener) {
        outlets.imageButton.setOnClickListener(onClickListener);
    }

    public void updateWithSection(CCSection section) {
        this.section = section;
        outlets.sectionHeader.setText(section.title);

        if (CCLocalizationManager.STR(LocalStrings.Pinned).equalsIgnoreCase(section.title)) {
            outlets.imageButton.setVisibility(View.VISIBLE);
            // Preference true shows the down arrow, false the right arrow.
            outlets.imageButton.setImageResource(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_PINNED_SECTION) ? R.drawable.ic_arrow_drop_down_black_24dp : R.drawable.ic_baseline_arrow_right_24);
        } else {
            // GONE hides the button for other titles and, since holders are reused, removes a
            // button left visible by an earlier Pinned bind.
            outlets.imageButton.setVisibility(View.GONE);
        }
    }
}
