/*
 * Holder that shows one tutorial step's text in the bound step view, through updateText.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderFeatureStepBinding;

public class FeatureStepViewHolder extends RecyclerView.ViewHolder {
    private ViewHolderFeatureStepBinding outlets;


    public FeatureStepViewHolder(View itemView) {
        super(itemView);

        outlets = ViewHolderFeatureStepBinding.bind(itemView);
    }


    public void updateText(String text) {
        outlets.stepView.setText(text);
    }
}
