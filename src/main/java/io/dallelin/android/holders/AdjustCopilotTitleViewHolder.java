/*
 * Holds the title row of the copilot adjust list: the constructor binds the layout once, and
 * update only writes the given string into textTitle.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderAdjustCopilotTitleBinding;

public class AdjustCopilotTitleViewHolder extends RecyclerView.ViewHolder {
    private ViewHolderAdjustCopilotTitleBinding outlets;

    public AdjustCopilotTitleViewHolder(@NonNull View itemView) {
        super(itemView);
        this.outlets = ViewHolderAdjustCopilotTitleBinding.bind(itemView);
    }

    public void update(String title) {
        outlets.textTitle.setText(title);
    }
}
