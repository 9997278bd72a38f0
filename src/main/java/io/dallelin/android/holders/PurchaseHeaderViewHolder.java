/*
 * Renders one of two purchase header cards, chosen by the public subHeader string, which must be
 * set before update is called. update always writes subHeader as the title and sets the arrow
 * icon. For "Buy Now" it appends the localized price and wires the card to the one-time purchase.
 * For "Refer a Friend" it wires the referral window and picks a subtitle by whether the user has
 * purchased. Any other value gets only the title and icon. The observer re-runs update on the main
 * thread after purchase-state changes, but only after registerObserver is called. Registering and
 * unregistering are both skipped while a purchase is running.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderPurchaseHeaderBinding;

import java.util.Observer;

import managers.CanaryCoreNotificationService;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

public class PurchaseHeaderViewHolder extends RecyclerView.ViewHolder
{
	public ViewHolderPurchaseHeaderBinding outlets;
	/**
	 * Starts empty, which matches neither card branch in update.
	 */
	public String subHeader = "";
	public PurchaseHeaderViewHolder(@NonNull View view)
	{
		super(view);
		this.outlets = ViewHolderPurchaseHeaderBinding.bind(view);

	}

	private Observer observer = (o, arg) ->{
		Executor.executeOnMainThread(()->update());
	};

	public void registerObserver() {
		if (CCPurchaseManager.kPurchase().getIsPurchasing()) {
			return;
		}

		CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);

	}

	public void unregisterObserver() {
		if (CCPurchaseManager.kPurchase().getIsPurchasing()) {
			return;
		}

		CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);

	}


	public void update()
	{
		this.outlets.title.setText(subHeader);
		if (subHeader.equals("Buy Now"))
		{
			// When the localized price equals the localized Purchase string, no price is appended.
			// Otherwise the title reads "Buy Now (" + price + ")".
			if (CCPurchaseManager.kPurchase().localizedPrice().equals(CCLocalizationManager.STR(LocalStrings.Purchase))) {
				this.outlets.title.setText(subHeader);
			} else {
				this.outlets.title.setText(subHeader +" ("+ CCPurchaseManager.kPurchase().localizedPrice() + ")");
			}

			this.outlets.cardView.setOnClickListener(v ->CCPurchaseManager.kPurchase().handleLifeTimePurchase());
			this.outlets.avatar.setImageDrawable(CCUtilityManagerAndroid.getTintedImage(R.drawable.ic_outline_add_shopping_cart_24, android.R.color.white));
			this.outlets.subtitle.setText("Unlock the full set of Pro features for a simple one-time fee.");
			// The Buy Now card has no padding, while the referral card gets 100 pixels of bottom
			// padding.
			this.outlets.layout.setPadding(0, 0, 0, 0);

		}
		else if (subHeader.equals("Refer a Friend"))
		{
			this.outlets.cardView.setOnClickListener(v -> CanaryCorePanesManager.kPanes().showReferFriendWindow());
			this.outlets.cardView.setCardBackgroundColor(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.systemGreenColor));
			this.outlets.avatar.setImageDrawable(CCUtilityManagerAndroid.getTintedImage(R.drawable.ic_baseline_person_add_24, android.R.color.white));

			// The subtitle depends on the purchase state at the moment of binding, and changes
			// only when update runs again.
			if (CCPurchaseManager.kPurchase().hasPurchased()) {
				this.outlets.subtitle.setText("Help your friends discover Canary!");
			} else {
				this.outlets.subtitle.setText("Get 1 month of Canary Pro for each friend you invite. Get 3 months for each coworker.");
			}

			this.outlets.layout.setPadding(0, 0, 0, 100);

		}

		this.outlets.openButton.setImageDrawable(CCUtilityManagerAndroid.getTintedImage(R.drawable.round_keyboard_arrow_right_24, android.R.color.white));
	}
}
