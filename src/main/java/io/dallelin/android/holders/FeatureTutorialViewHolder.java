/*
 * Fills a feature tutorial card with its image, card colour, title and subtitle. It can also make
 * the whole card open that feature's tutorial, with an arrow icon. The two-argument overload
 * always shows that button.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderFeatureTutorialBinding;

import managers.CanaryCoreFeatureManager;

import objects.CCFeature;

import shared.CCLocalizationManager;

public class FeatureTutorialViewHolder extends RecyclerView.ViewHolder {


    public ViewHolderFeatureTutorialBinding outlets;


    public FeatureTutorialViewHolder(View itemView) {
        super(itemView);

        outlets = ViewHolderFeatureTutorialBinding.bind(itemView);
    }


    /**
     * Shorthand that always shows the open button.
     */
    public void updateWithFeature(CCFeature feature, int i) {
        updateWithFeature(feature, true, i);
    }


    public void updateWithFeature(CCFeature feature, boolean showButton, int i) {


        // Image
        outlets.avatar.setImageDrawable(CCResourceManagerAndroid.getDrawableForID(feature.image.id));
        outlets.avatar.setBackgroundColor(feature.color);


        // A feature colour of 0 counts as unset, so the card takes the manager's colour for
        // position i.
        if (feature.color != 0) {
            outlets.cardView.setCardBackgroundColor(feature.color);
        } else {
            outlets.cardView.setCardBackgroundColor(CanaryCoreFeatureManager.kFeatures().colorForFeature(i));
        }


        // Title
        outlets.title.setText(CCLocalizationManager.STR(feature.title));


        // Subtitle
        outlets.subtitle.setText(CCLocalizationManager.STR(feature.subtitle));


        // Button
        if (showButton) {


            // OnClick
            outlets.getRoot().setOnClickListener(view -> CanaryCorePanesManager.kPanes().showFeatureTutorial(feature));


            // Icon
            outlets.openButton.setImageDrawable(CCUtilityManagerAndroid.getTintedImage(R.drawable.round_keyboard_arrow_right_24, android.R.color.white));
        }


        // No Button
        else {
            // Without a button, the arrow is hidden and no click listener is set on the card.
            outlets.openButton.setVisibility(View.GONE);
        }
    }
}
