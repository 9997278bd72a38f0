/*
 * Shows one copilot answer as a row. updateWithSection resolves a drawable from the answer's id
 * for the avatar and puts the answer's name in the text view. The binding is created once in the
 * constructor and reused on every rebind.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.databinding.ViewHolderCopilotDashboardAnswerBinding;
import io.dallelin.android.objects.CCCopilotAnswer;

public class CopilotDashboardAnswerViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderCopilotDashboardAnswerBinding outlets;

    public CopilotDashboardAnswerViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderCopilotDashboardAnswerBinding.bind(itemView);
    }

    public void updateWithSection(CCCopilotAnswer answer) {
        outlets.avatar.setImageDrawable(CCResourceManagerAndroid.getDrawableForID(answer.id));
        outlets.textView.setText(answer.name);
    }
}
