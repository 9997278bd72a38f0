/*
 * Binds the footer row shown under a snippet list.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderSnippetFooterBinding;

import objects.CCNullSafety;

public class SnippetFooterViewHolder extends RecyclerView.ViewHolder {
    private ViewHolderSnippetFooterBinding  outlets;

    public SnippetFooterViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderSnippetFooterBinding.bind(itemView);
    }

    /**
     * A null or empty footer hides the text with GONE so it takes no space; otherwise the view is
     * made visible again, which a recycled holder that last showed an empty footer needs.
     */
    public void updateWithFooter(String footer) {
        if (CCNullSafety.nullOrEmpty(footer)) {
            outlets.textInfo.setVisibility(View.GONE);

        } else {
            outlets.textInfo.setVisibility(View.VISIBLE);
            outlets.textInfo.setText(footer);
        }
    }
}
