/*
 * Binds one feature row. The constructor binds the layout once, and updateWithFeature fills the
 * avatar with the feature's image, tinted in the color the feature manager gives for that feature
 * type. It also sets the localized title and makes a tap open that feature's tutorial pane.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.databinding.ViewHolderFeatureBinding;

import managers.CanaryCoreFeatureManager;

import objects.CCFeature;

import shared.CCLocalizationManager;

/**
 * ViewHolder created for features
 */
public class FeatureViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderFeatureBinding outlets;

    public FeatureViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderFeatureBinding.bind(itemView);
    }

    public void updateWithFeature (CCFeature ccFeature) {
        outlets.avatar.setImageDrawable(CCUtilityManagerAndroid.getTintedImage(ccFeature.image.id, CanaryCoreFeatureManager.kFeatures().getColorForFeature(ccFeature.type)));
        outlets.title.setText(CCLocalizationManager.STR(ccFeature.title));
        // The listener captures this bind's feature and replaces any listener from an earlier
        // bind, so a recycled row opens the tutorial for the feature it now shows.
        outlets.getRoot().setOnClickListener(v -> CanaryCorePanesManager.kPanes().showFeatureTutorial(ccFeature));
    }

}
