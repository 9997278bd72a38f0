/*
 * Shows a list section header and gives the selection tracker details keyed by the header's title.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import io.dallelin.android.databinding.ViewHolderSectionBinding;

public class SectionViewHolder extends RecyclerView.ViewHolder {

    ViewHolderSectionBinding outlets;
    CCSection section;
    public SectionViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderSectionBinding.bind(itemView);
    }

    public ItemDetailsLookup.ItemDetails getItemDetails() {
        return new ItemDetailsLookup.ItemDetails() {
            @Override
            public int getPosition() {
                return getAdapterPosition();
            }

            @Override
            public String getSelectionKey() {
                // The key is the displayed header text. Two sections with the same title therefore
                // share a key, and the key always matches the title bound last.
                return outlets.sectionHeader.getText().toString();
            }
        };
    }

    public void updateWithSection(CCSection section) {
        // The section object is kept on the holder along with its displayed title.
        this.section = section;
        outlets.sectionHeader.setText(section.title);
    }
}
