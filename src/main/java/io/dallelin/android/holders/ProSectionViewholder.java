package io.dallelin.android.holders;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import classes.CCSection;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderProSectionBinding;

import java.util.Observer;

import managers.CanaryCoreNotificationService;

import shared.CCPurchaseManager;

/**
 * View holder class
 */
public class ProSectionViewholder extends RecyclerView.ViewHolder
{
	/**
	 * View binding
	 */
    public ViewHolderProSectionBinding outlets;
	/**
	 * Default color for the view holder
	 */
	private ColorStateList defaultColor;

	/**
	 * Returns a new instance of the view holder with this view
	 * @param view View to use
	 */
	public ProSectionViewholder(@NonNull View view)
    {
        super(view);
        this.outlets = ViewHolderProSectionBinding.bind(view);
        // Subscribes as soon as the row exists, so changes in purchase state hide or show the
        // title.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, this.observer);
    }

	/**
	 * Convert the given dp value to pixels
	 * @param dp Value in dp
	 * @param context Context for the display metrics
	 * @return Value in pixels
	 */
	private static int convertDpToPixel(int dp, Context context){
		// densityDpi / 160 is the dp scale; for example, 48 dp at 480 dpi is 48 × 3 = 144 px.
		return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	/**
	 * Set margin top to a given view
	 * @param view View to change
	 * @param i Top margin in pixels
	 */
	public static void setMarginTop(View view, int i)
	{
		// The view's layout params must be margin params, or the cast throws ClassCastException.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		mlp.setMargins(mlp.leftMargin, i, mlp.rightMargin, mlp.bottomMargin);
	}

	/**
	 * Does nothing while a purchase is in progress, so the subscription is left as it is until
	 * that ends.
	 */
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

	/**
	 * Observer for purchasing updates
	 */
	private Observer observer = (o, arg) -> {
		// Notifications may arrive on any thread, so views are only touched on the main thread.
		Executor.executeOnMainThread(()->updateVisibility());


	};

	/**
	 * Updates this view holder with this section
	 * @param section CCSection to use
	 */
	public void update(CCSection section)
    {
		// Is this the or section
		this.outlets.textTitle.setTextColor(this.outlets.textTitle.getContext().getColor(R.color.textColor));

		// Styling is chosen by matching the literal title text; any other title falls to the
		// generic branch.
		if (section.title.equals("OR"))
		{
			this.outlets.textTitle.setTextSize(18);
			this.outlets.textTitle.setTypeface(null, Typeface.BOLD);
			this.outlets.textTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			setMarginTop(outlets.layout, 0);
		}
		else if (section.title.contains("month, charged annually. Cancel anytime."))
		{
			this.outlets.textTitle.setTextSize(14);
			this.outlets.textTitle.setTypeface(null, Typeface.NORMAL);
			this.outlets.textTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			this.outlets.textTitle.setTextColor(this.outlets.textTitle.getContext().getColor(R.color.sectionColor));
			setMarginTop(outlets.layout, 0);
		}
		else if (!section.title.equals("Pro Features"))
		{
			this.outlets.textTitle.setTextSize(16);
			this.outlets.textTitle.setTypeface(null, Typeface.NORMAL);
			this.outlets.textTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			setMarginTop(outlets.layout, 0);
		}
		// "Pro Features" is styled here with a 48 dp top margin. Every other branch resets the
		// margin to 0 so a recycled row does not keep it.
		if (section.title.equals("Pro Features"))
		{
			this.outlets.textTitle.setTextSize(18);
			this.outlets.textTitle.setTypeface(null, Typeface.BOLD);
			this.outlets.textTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			setMarginTop(outlets.layout, convertDpToPixel(48, this.outlets.textTitle.getContext()));
		}
		this.outlets.textTitle.setText(section.title);
		updateVisibility();
	}

	/**
	 * Updates the section layout
	 */
	public void updateVisibility()
	{
		// Every title except "Pro Features" is INVISIBLE during a purchase and VISIBLE otherwise;
		// "Pro Features" keeps whatever visibility it had. INVISIBLE keeps the row's space, so the
		// list does not shift.
		if (!this.outlets.textTitle.getText().equals("OR") && !this.outlets.textTitle.getText().toString().contains("month, charged annually. Cancel anytime."))
		{
			// The "Pro Features" title keeps its visibility
			if (!this.outlets.textTitle.getText().equals("Pro Features"))
			{
				if (CCPurchaseManager.kPurchase().getIsPurchasing())
				{
					this.outlets.textTitle.setVisibility(View.INVISIBLE);
					return;
				}

				this.outlets.textTitle.setVisibility(View.VISIBLE);
			}
			return;
		}

		if (CCPurchaseManager.kPurchase().getIsPurchasing())
		{
			this.outlets.textTitle.setVisibility(View.INVISIBLE);
			return;
		}

		this.outlets.textTitle.setVisibility(View.VISIBLE);
	}
}
