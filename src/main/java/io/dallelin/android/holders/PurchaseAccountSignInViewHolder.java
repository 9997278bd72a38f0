/*
 * Shows the purchase account's avatar and mailbox in a list row and hides the row while a purchase
 * is running. The constructor subscribes two observers. One refreshes the avatar and mailbox when
 * an account-update notification carries a CCContact. The other re-runs updateVisibility on
 * purchase-state changes. Both switch to the main thread before touching views. registerObserver
 * and unregisterObserver add or remove only the purchase-state observer, and do nothing while
 * purchasing.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.ViewHolderPurchaseAccountSignInBinding;

import java.util.Observer;

import managers.CanaryCoreContactManager;
import managers.CanaryCoreNotificationService;

import objects.CCContact;

import shared.CCPurchaseManager;

public class PurchaseAccountSignInViewHolder extends RecyclerView.ViewHolder
{
	private Context context;
	public ViewHolderPurchaseAccountSignInBinding outlets;
	/**
	 * Observer for account changes
	 */
	private Observer observer = (o, arg) ->
	{
		// Notifications whose argument is not a CCContact are ignored. The mailbox is read before
		// the hop to the main thread.
		if (arg instanceof CCContact)
		{
			final String mailbox = ((CCContact) arg).mailbox();
			Executor.executeOnMainThread(()->{
				this.outlets.avatar.updateWithContact((CCContact)arg, context);
				this.outlets.mailbox.setText(mailbox);
			});
		}
	};

	/**
	 * Observer for purchase state changes
	 */
	private Observer purchaseObserver = (o, arg) -> {
		Executor.executeOnMainThread(()->updateVisibility());


	};

	public void registerObserver() {
		if (CCPurchaseManager.kPurchase().getIsPurchasing()) {
			return;
		}

		CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, purchaseObserver);

	}

	public void unregisterObserver() {
		if (CCPurchaseManager.kPurchase().getIsPurchasing()) {
			return;
		}

		CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, purchaseObserver);

	}

	public PurchaseAccountSignInViewHolder(@NonNull View view, Context context)
	{
		super(view);
		this.outlets = ViewHolderPurchaseAccountSignInBinding.bind(view);
		this.context = context;
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseAccountUpdate, this.observer);
		CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, this.purchaseObserver);

	}

	public void update()
	{
		String purchaseUsername = CCPurchaseManager.kPurchase().username();
		// A null username is looked up as an empty mailbox, so the lookup never receives null.
		CCContact contact = CanaryCoreContactManager.kContacts().contactForMailbox(purchaseUsername  != null ? purchaseUsername : "");

		// With no matching contact the row keeps its previous content, and no click listener or
		// visibility update is applied.
		if (contact == null)
		{
			return;
		}

		this.outlets.avatar.updateWithContact(contact, this.context);
		// The mailbox text falls back to a fixed address when the username is null.
		this.outlets.mailbox.setText(purchaseUsername == null ? "testmail@mail.example" : purchaseUsername);

		this.outlets.account.setOnClickListener(v -> {
			CanaryCorePanesManager.kPanes().showAccountListForSignIn();
		});
		updateVisibility();
	}

	public void updateVisibility()
	{
		if (CCPurchaseManager.kPurchase().getIsPurchasing())
		{
			this.outlets.layout.setVisibility(View.INVISIBLE);
			return;
		}

		this.outlets.layout.setVisibility(View.VISIBLE);
	}
}
