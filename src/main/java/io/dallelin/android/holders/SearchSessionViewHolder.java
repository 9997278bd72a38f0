/*
 * Shows one search session label and sets its selected state from the caller's flag.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderSearchSessionBinding;

public class SearchSessionViewHolder extends RecyclerView.ViewHolder {

    ViewHolderSearchSessionBinding outlets;

    public SearchSessionViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderSearchSessionBinding.bind(itemView);
    }

    public void setSession(String session, boolean selected) {
        outlets.session.setText(session);
        // Both branches set the flag explicitly, so a recycled holder never keeps the previous
        // row's selection.
        if (selected) {
            outlets.session.setSelected(true);
        }
        else outlets.session.setSelected(false);
    }
}
