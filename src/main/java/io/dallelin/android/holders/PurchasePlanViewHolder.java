/*
 * Binds a plan row into exactly one of three layouts: active, recommended or plain. The
 * five-argument overload treats position 0 as the recommended plan. Each bind first resets the
 * card stroke to a neutral color, using a system palette color on Android 12 (S) and above and an
 * app color below. The recommended case then overrides that stroke with an accent color.
 */
package io.dallelin.android.holders;

import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderPurchasePlanBinding;

public class PurchasePlanViewHolder extends RecyclerView.ViewHolder
{
	ViewHolderPurchasePlanBinding outlets;
	public PurchasePlanViewHolder(@NonNull View view)
	{
		super(view);
		this.outlets = ViewHolderPurchasePlanBinding.bind(view);
	}

	public void updateWithItem(int position, String plan, String price, String sign, boolean isActivePlan)
	{
		// For example, position 0 gives isRecommended true and position 3 gives false.
		this.updateWithItem(position, plan, price, sign, isActivePlan, position == 0);
	}

	public void updateWithItem(int position, String plan, String price, String sign, boolean isActivePlan, boolean isRecommended)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			this.outlets.purchasePlanCard.setStrokeColor(itemView.getResources().getColor(android.R.color.system_neutral2_700));
		else
			this.outlets.purchasePlanCard.setStrokeColor(itemView.getResources().getColor(R.color.greyTextColor));

		// The active check comes first, so an active plan at position 0 is never shown as
		// recommended. Its text reads sign + ": " + plan, and the price is not shown.
		if (isActivePlan) {
			this.outlets.planLayout.setVisibility(View.GONE);
			this.outlets.recommendPlanLayout.setVisibility(View.GONE);
			this.outlets.activePlanLayout.setVisibility(View.VISIBLE);
			this.outlets.purchasedPlanName.setText(sign+": "+plan);
			return;
		}

		if (isRecommended) {
			this.outlets.recommendPlanLayout.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				this.outlets.purchasePlanCard.setStrokeColor(itemView.getResources().getColor(android.R.color.system_accent1_200));
			else
				this.outlets.purchasePlanCard.setStrokeColor(itemView.getResources().getColor(R.color.cardColor));
			this.outlets.planLayout.setVisibility(View.GONE);
			this.outlets.activePlanLayout.setVisibility(View.GONE);
			this.outlets.recommendPlan.setText(plan);
			this.outlets.recommendPrice.setText(price);
			return;
		}

		// Plain plans hide the other two layouts, because recycled rows may have shown them.
		this.outlets.recommendPlanLayout.setVisibility(View.GONE);
		this.outlets.planLayout.setVisibility(View.VISIBLE);
		this.outlets.activePlanLayout.setVisibility(View.GONE);
		this.outlets.plan.setText(plan);
		this.outlets.price.setText(price);
	}
}
