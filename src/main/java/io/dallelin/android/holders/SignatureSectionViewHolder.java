/*
 * Binds a section header row of the signature list; updateWithSection writes the given name into
 * the header text, and the holder keeps no state beyond its binding.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderSignatureSectionBinding;

public class SignatureSectionViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderSignatureSectionBinding outlets;

    public SignatureSectionViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderSignatureSectionBinding.bind(itemView);
    }

    public void updateWithSection(String name) {
        outlets.sectionHeader.setText(name);
    }
}
