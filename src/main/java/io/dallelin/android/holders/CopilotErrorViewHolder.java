/*
 * Shows an error message with a got-it control. updateItem sets the text and wires the control to
 * the delegate's dismissFragment, so the delegate passed at construction decides how the screen
 * closes.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderCopilotErrorBinding;
import io.dallelin.android.fragments.blocks.CCCopilotUpdateDelegate;

public class CopilotErrorViewHolder extends RecyclerView.ViewHolder {
    /**
     * Must be non-null, because the got-it tap calls it without a check.
     */
    private CCCopilotUpdateDelegate mDelegate;
    public ViewHolderCopilotErrorBinding outlets;

    public CopilotErrorViewHolder(@NonNull View itemView, CCCopilotUpdateDelegate delegate) {
        super(itemView);
        outlets = ViewHolderCopilotErrorBinding.bind(itemView);
        mDelegate = delegate;
    }

    public void updateItem(String error) {
        outlets.error.setText(error);
        outlets.gotIt.setOnClickListener(view -> mDelegate.dismissFragment());
    }
}
