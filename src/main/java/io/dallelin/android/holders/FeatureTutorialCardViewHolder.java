/*
 * Fills an inbox feature card with its image, colours, title, subtitle, a main button and a "maybe
 * later" button. Button text and click action depend on the feature type. Dismissals go through
 * update, which records the feature's bit in a stored integer. It then posts the feature-update
 * notification, which the feature-card list holder in this package observes to refresh its cards.
 */
package io.dallelin.android.holders;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.databinding.ViewHolderFeatureTutorialCardBinding;

import managers.CCFeatureType;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreThemeManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCFeature;

import resource.LocalStrings;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.impls.CCAnalyticsManagerImplementation;

public class FeatureTutorialCardViewHolder extends RecyclerView.ViewHolder {


    public ViewHolderFeatureTutorialCardBinding outlets;


    public FeatureTutorialCardViewHolder(View itemView) {
        super(itemView);

        outlets = ViewHolderFeatureTutorialCardBinding.bind(itemView);
    }


    /**
     * Adds bit i to the maybe-later integer in preferences and saves it. For i = 3 it adds 1 << 3
     * = 8, so a stored 0 becomes 8. The feature-update notification then prompts observers to
     * refresh.
     */
    public void update(int i) {

        // Buttons
        int buttons = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_MAYBE_LATER_BTN) + (1 << i);

        CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_MAYBE_LATER_BTN, buttons);


        // Refresh
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFeatureDidUpdate, null);
    }


    public void updateWithFeature(CCFeature feature) {


        // Image
        outlets.avatar.setImageDrawable(CCResourceManagerAndroid.getDrawableForID(feature.image.id));
        // The avatar's background always uses the feature's own colour.
        outlets.avatar.setBackgroundColor(feature.color);


        // Read-receipt cards use the theme's orange. Every other type takes its card colour from
        // the feature manager's colour for that type.
        if (feature.type == CCFeatureType.kFeatureTypeReadReceipts) {
            outlets.cardView.setCardBackgroundColor(Color.parseColor(CanaryCoreThemeManager.kTheme().systemOrangeColor));
        } else {
            outlets.cardView.setCardBackgroundColor(Color.parseColor(CanaryCoreFeatureManager.kFeatures().getColorForFeature(feature.type)));
        }


        // Title
        outlets.title.setText(CCLocalizationManager.STR(feature.title));


        // Subtitle
        outlets.subtitle.setText(CCLocalizationManager.STR(feature.subtitle));


        // Maybe Later
        outlets.maybeLater.setVisibility(View.VISIBLE);


        // Add Button
        // Favorites
        // Templates
        // Dashboard
        if (feature.type == CCFeatureType.kFeatureTypeTemplates || feature.type == CCFeatureType.kFeatureTypeFavorites || feature.type == CCFeatureType.kFeatureTypeDashboard) {
            // For templates, favorites and dashboard, the button repeats the feature title.
            outlets.button.setText(CCLocalizationManager.STR(feature.title));
        } else {

            // Got It
            if (feature.type == CCFeatureType.kFeatureTypeCopilot) {
                // Copilot's "Got it" already dismisses the card, so maybe-later is hidden. The
                // unconditional VISIBLE above restores it when a reused holder binds another
                // feature.
                outlets.button.setText(CCLocalizationManager.STR(LocalStrings.Got_it));
                outlets.maybeLater.setVisibility(View.GONE);
            }


            // Add Shared Account
            else if (feature.type == CCFeatureType.kFeatureTypeAddAddSharedAccount) {
                outlets.button.setText(CCLocalizationManager.STR(LocalStrings.Learn_more));
            }


            // Generic
            else {
                outlets.button.setText(CCLocalizationManager.STR(LocalStrings.Try_Now));
            }
        }


        // OnClick
        // Button
        outlets.button.setOnClickListener(view -> {


            // Got It
            if (feature.type == CCFeatureType.kFeatureTypeCopilot) {
                // Same dismissal path as maybe-later: the feature's index is recorded and the list
                // is refreshed.
                update(feature.type.getI());
            }


            // Learn More
            else if (feature.type == CCFeatureType.kFeatureTypeAddAddSharedAccount) {
                // Shared-account cards open the support page instead of a tutorial.
                CanaryCoreContextManager.kContext().openUri("https://mailclient.example/support");
            }


            // Try Now
            else {

                // Add
                if (feature.type == CCFeatureType.kFeatureTypeAddAccount) {
                    // Adding an account goes through the analytics action handler. Every other
                    // type opens the feature's tutorial pane.
                    CCAnalyticsManager.kAnalytics().handleAction(CCAnalyticsManagerImplementation.kAnalyticsActionAddAnotherAccount);
                }


                // Generic
                else {
                    CanaryCorePanesManager.kPanes().showFeatureTutorial(feature);
                }
            }
        });


        // Maybe Later
        // Button
        outlets.maybeLater.setOnClickListener(view -> update(feature.type.getI()));
    }
}
