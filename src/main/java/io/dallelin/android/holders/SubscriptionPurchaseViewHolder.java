/*
 * Shows a subscription offer card in a list and starts the purchase when the card is tapped.
 * update derives a product id from the subHeader text and hides the card while a purchase is
 * running or a subscription exists. Once registered, the observer reruns update on the main thread
 * whenever the purchase state notification fires.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import io.dallelin.android.databinding.ViewHolderSubscriptionHeaderBinding;

import java.util.Observer;

import managers.CanaryCoreNotificationService;

import shared.CCPurchaseManager;

public class SubscriptionPurchaseViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderSubscriptionHeaderBinding outlets;
    public String subHeader = "";


    public SubscriptionPurchaseViewHolder(View itemView) {
        super(itemView);
        outlets = ViewHolderSubscriptionHeaderBinding.bind(itemView);
    }

    public void update(boolean isAnimated) {
        outlets.subtitle.setText(subHeader);

        final String productId;
        // Month is tested first, so "Monthly" yields P1M, "Yearly" yields P1Y, and text with
        // neither yields an empty id.
        if (subHeader.contains("Month")) {
            productId = "P1M";
        } else if (subHeader.contains("Year")) {
            productId = "P1Y";
        } else {
            productId = "";
        }

        outlets.cardView.setOnClickListener((view) -> CCPurchaseManager.kPurchase().handleSubscriptionPurchase(productId));


        if ((CCPurchaseManager.kPurchase().getIsPurchasing()) || (CCPurchaseManager.kPurchase().hasPurchaseSubscription())) {
            // INVISIBLE keeps the card's space; the animated branch below overrides this with GONE
            // and shows the progress bar.
            outlets.cardView.setVisibility(View.INVISIBLE);
        } else {
            outlets.cardView.setVisibility(View.VISIBLE);
        }


        if (isAnimated) {

            if ((CCPurchaseManager.kPurchase().getIsPurchasing()) || (CCPurchaseManager.kPurchase().hasPurchaseSubscription())) {
                outlets.cardView.setVisibility(View.GONE);
                outlets.progressBar.setVisibility(View.VISIBLE);

            } else {
                outlets.cardView.setVisibility(View.VISIBLE);
                outlets.progressBar.setVisibility(View.GONE);
                outlets.subtitle.setText(this.subHeader);
            }
        }
    }

    public void registerObserver() {
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    public void unregisterObserver() {
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    /**
     * Only a subHeader containing Year triggers the animated path, so a monthly header just
     * toggles card visibility and never shows the progress bar.
     */
    private Observer observer = (observable, o) ->  Executor.executeOnMainThread(() -> update(this.subHeader.contains("Year")));
}
