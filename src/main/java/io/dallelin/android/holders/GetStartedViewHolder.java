/*
 * Shows one get-started feature: its icon, an optional tint from a color resource, its title and
 * its description. The context passed in resolves the tint color.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderGetStartedFeatureItemBinding;
import io.dallelin.android.objects.CCGetStartedFeature;

public class GetStartedViewHolder extends RecyclerView.ViewHolder {
    ViewHolderGetStartedFeatureItemBinding outlets;
    Context context;

    public GetStartedViewHolder(@NonNull View itemView, Context context) {
        super(itemView);
        this.context = context;
        outlets = ViewHolderGetStartedFeatureItemBinding.bind(itemView);
    }

    public void updateWithFeature(CCGetStartedFeature feature) {
        outlets.featureIcon.setImageResource(feature.featureIconId);
        // A tint id of 0 means no tint. Passing null clears any tint left from a previous bind of
        // this recycled holder.
        ImageViewCompat.setImageTintList(outlets.featureIcon, feature.featureIconTint == 0 ? null : ColorStateList.valueOf(ContextCompat.getColor(context, feature.featureIconTint)));
        // Pending IME composing spans are cleared before the new title and description replace the
        // text.
        outlets.featureTitle.clearComposingText();
        outlets.featureTitle.setText(feature.featureTitle);
        outlets.featureDescription.clearComposingText();
        outlets.featureDescription.setText(feature.featureDescription);
    }
}
