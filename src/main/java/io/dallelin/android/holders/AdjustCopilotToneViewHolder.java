/*
 * Binds a two-choice row of the copilot adjust list, where one CCCopilotToneObject carries both
 * choices: the first as title, res and tag, the second as title1, res1 and tag1. Tapping either
 * half sends that half's tag to the delegate as the adjust operation, then asks it to dismiss the
 * adjust UI.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCCopilotToneObject;

import io.dallelin.android.databinding.ViewHolderAdjustCopilotToneBinding;
import io.dallelin.android.fragments.blocks.CCCopilotAdjustDelegate;

public class AdjustCopilotToneViewHolder extends RecyclerView.ViewHolder {
    private ViewHolderAdjustCopilotToneBinding outlets;
    private CCCopilotAdjustDelegate mDelegate;

    public AdjustCopilotToneViewHolder(@NonNull View itemView, CCCopilotAdjustDelegate delegate) {
        super(itemView);
        this.outlets = ViewHolderAdjustCopilotToneBinding.bind(itemView);
        this.mDelegate = delegate;
    }


    public void update(CCCopilotToneObject toneObject) {
        outlets.textView1.setText(toneObject.title);
        outlets.avatar1.setImageResource(toneObject.res);
        // Both listeners are reassigned on each update, so a recycled holder reports the current
        // object's tags rather than the ones from its previous binding.
        outlets.layout1.setOnClickListener(v -> {
            mDelegate.didPressAdjustOperation(toneObject.tag);
            mDelegate.dismissAdjustCopilot();
        });

        outlets.layout2.setOnClickListener(v -> {
            mDelegate.didPressAdjustOperation(toneObject.tag1);
            mDelegate.dismissAdjustCopilot();
        });

        outlets.textView2.setText(toneObject.title1);
        outlets.avatar2.setImageResource(toneObject.res1);
    }
}
