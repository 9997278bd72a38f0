/*
 * Header for the one-time purchase screen that switches between a purchase panel and a thank-you
 * panel. The constructor wires the purchase button to the lifetime purchase flow. update fills
 * both messages from localized strings and uses the purchase manager's state to choose which
 * panel, progress bar and price button are visible. The observer re-runs update on the main thread
 * whenever a purchase-state notification arrives, but only between registerObserver and
 * unregisterObserver, which callers pair.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderOldPurchaseHeaderBinding;

import java.util.Observer;

import managers.CanaryCoreNotificationService;

import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

public class OldPurchaseHeaderViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderOldPurchaseHeaderBinding outlets;

    public OldPurchaseHeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderOldPurchaseHeaderBinding.bind(itemView);
        outlets.purchaseButton.setOnClickListener(view -> {
            CCPurchaseManager.kPurchase().handleLifeTimePurchase();
        });
    }

    private Observer observer = (o, arg) -> {
        Executor.executeOnMainThread(() -> {
            // Posted to the main thread so view changes happen there, whatever thread delivers the
            // notification.
            update();
        });
    };

    public void registerObserver() {
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    public void unregisterObserver() {
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    public void update() {
        outlets.purchaseInfo.setText(CCLocalizationManager.STR(R.string.Welcome_to_Canary_Mail_Thank_you_for_supporting_indie_developers_who_value_your_privacy_You_can_unlock_the_full_set_of_Pro_features_for_a_simple_one_time_fee));
        outlets.thankYouMessage.setText(CCLocalizationManager.STR(R.string.Thanks_for_purchasing_Canary_Mail_Pro_for_Android_And_for_supporting_indie_developers_who_value_your_privacy));

        // A completed purchase shows only the thank-you panel and skips the progress check.
        if (CCPurchaseManager.kPurchase().hasPurchased()) {
            outlets.purchaseNow.setVisibility(View.GONE);
            outlets.purchased.setVisibility(View.VISIBLE);
        } else {
            outlets.purchaseNow.setVisibility(View.VISIBLE);
            outlets.purchased.setVisibility(View.GONE);

            // While a purchase runs, the progress bar takes the button's place; otherwise the
            // button shows the localized price.
            if (CCPurchaseManager.kPurchase().getIsPurchasing()) {
                outlets.purchaseButton.setVisibility(View.GONE);
                outlets.progressBar.setVisibility(View.VISIBLE);
            } else {
                outlets.purchaseButton.setVisibility(View.VISIBLE);
                outlets.progressBar.setVisibility(View.GONE);
                outlets.purchaseButton.setText(CCPurchaseManager.kPurchase().localizedPrice());
            }
        }
    }
}
