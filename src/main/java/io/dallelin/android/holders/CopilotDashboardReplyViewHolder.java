/*
 * Shows a reply bubble by copying the text field of a CCCopilotInputText into the bound text view.
 * Nothing else is set, so a recycled holder simply takes the new text.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderCopilotDashboardReplyBinding;
import io.dallelin.android.objects.CCCopilotInputText;

public class CopilotDashboardReplyViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderCopilotDashboardReplyBinding outlets;

    public CopilotDashboardReplyViewHolder(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderCopilotDashboardReplyBinding.bind(itemView);
    }

    public void updateWithInputText(CCCopilotInputText text) {
        outlets.textView.setText(text.text);
    }
}
