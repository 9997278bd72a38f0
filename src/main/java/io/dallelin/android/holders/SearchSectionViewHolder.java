/*
 * Shows the heading of one search-results section; updateWithSection writes the given text into
 * the header each time the holder is bound.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderSearchSectionBinding;

public class SearchSectionViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderSearchSectionBinding outlets;

    public SearchSectionViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderSearchSectionBinding.bind(itemView);
    }
    public void updateWithSection(String section) {
        outlets.sectionHeader.setText(section);
    }
}
