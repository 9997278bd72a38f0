/*
 * Holds a section header in the auto-recipient list: the constructor binds the layout once, and
 * updateWithSection only writes the given title into sectionHeader.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderAutoRecipientSectionBinding;

public class AutoRecipientSectionViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderAutoRecipientSectionBinding outlets;

    public AutoRecipientSectionViewHolder(@NonNull View itemView) {
        super(itemView);
        this.outlets = ViewHolderAutoRecipientSectionBinding.bind(itemView);
    }

    public void updateWithSection(String title) {
        outlets.sectionHeader.setText(title);
    }
}
