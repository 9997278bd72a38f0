/*
 * Binds one feature line of the upgrade screen: updateWithFeature resolves the feature's drawable
 * by resource id through the item view's context, puts it in the icon view, and puts the feature's
 * title in the text view.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.databinding.ViewHolderNewPurchaseFeatureTextBinding;

import objects.CCGetProFeature;

public class NewPurchaseFeatureTextViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderNewPurchaseFeatureTextBinding outlets;

    public NewPurchaseFeatureTextViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderNewPurchaseFeatureTextBinding.bind(itemView);
    }

    public void updateWithFeature(final CCGetProFeature feature) {
        outlets.info.setImageDrawable(itemView.getContext().getDrawable(feature.image.id));
        outlets.title.setText(feature.title);
    }
}
