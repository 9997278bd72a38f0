/*
 * Wraps view_holder_purchase_plan, a MaterialCardView root with three LinearLayouts, two
 * ImageViews and five MaterialTextViews. inflate builds the tree and hands it to bind. bind finds
 * those ten children by id in field order, uses the root card itself as purchasePlanCard, and
 * passes the root plus all eleven views to the private constructor. If any child is missing, bind
 * throws naming the first missing id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * A view binding Binds for the widgets in the layout view_holder_purchase_plan.xml
 */
public final class ViewHolderPurchasePlanBinding implements ViewBinding {

  /**
   * Private; getRoot returns it typed as MaterialCardView.
   */
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout activePlanLayout;

  @NonNull
  public final ImageView leftArrow;

  @NonNull
  public final MaterialTextView plan;

  @NonNull
  public final LinearLayout planLayout;

  @NonNull
  public final MaterialTextView price;

  /**
   * The root card itself, so purchasePlanCard and getRoot return the same object.
   */
  @NonNull
  public final MaterialCardView purchasePlanCard;

  @NonNull
  public final MaterialTextView purchasedPlanName;

  @NonNull
  public final ImageView recommendLeftArrow;

  @NonNull
  public final MaterialTextView recommendPlan;

  @NonNull
  public final LinearLayout recommendPlanLayout;

  @NonNull
  public final MaterialTextView recommendPrice;

  /**
   * Arguments follow field order. bind passes the root twice, once as rootView and once as
   * purchasePlanCard.
   */
  private ViewHolderPurchasePlanBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout activePlanLayout, @NonNull ImageView leftArrow,
      @NonNull MaterialTextView plan, @NonNull LinearLayout planLayout,
      @NonNull MaterialTextView price, @NonNull MaterialCardView purchasePlanCard,
      @NonNull MaterialTextView purchasedPlanName, @NonNull ImageView recommendLeftArrow,
      @NonNull MaterialTextView recommendPlan, @NonNull LinearLayout recommendPlanLayout,
      @NonNull MaterialTextView recommendPrice) {
    this.rootView = rootView;
    this.activePlanLayout = activePlanLayout;
    this.leftArrow = leftArrow;
    this.plan = plan;
    this.planLayout = planLayout;
    this.price = price;
    this.purchasePlanCard = purchasePlanCard;
    this.purchasedPlanName = purchasedPlanName;
    this.recommendLeftArrow = recommendLeftArrow;
    this.recommendPlan = recommendPlan;
    this.recommendPlanLayout = recommendPlanLayout;
    this.recommendPrice = recommendPrice;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderPurchasePlanBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the card root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPurchasePlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so root is always the card. addView below attaches only
    // on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_purchase_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPurchasePlanBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before every lookup so the throw after the block names the one that failed.
    // Order runs from activePlanLayout to recommendPrice, so a missing earlier view hides any
    // later ones.
    missingId: {
      id = R.id.activePlanLayout;
      LinearLayout activePlanLayout = ViewBindings.findChildViewById(rootView, id);
      if (activePlanLayout == null) {
        break missingId;
      }

      id = R.id.leftArrow;
      ImageView leftArrow = ViewBindings.findChildViewById(rootView, id);
      if (leftArrow == null) {
        break missingId;
      }

      id = R.id.plan;
      MaterialTextView plan = ViewBindings.findChildViewById(rootView, id);
      if (plan == null) {
        break missingId;
      }

      id = R.id.planLayout;
      LinearLayout planLayout = ViewBindings.findChildViewById(rootView, id);
      if (planLayout == null) {
        break missingId;
      }

      id = R.id.price;
      MaterialTextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      // Cast rather than looked up, so it cannot trigger the missing-id path. A root of another
      // type fails here with a class cast error, after the first five lookups succeed.
      MaterialCardView purchasePlanCard = (MaterialCardView) rootView;

      id = R.id.purchasedPlanName;
      MaterialTextView purchasedPlanName = ViewBindings.findChildViewById(rootView, id);
      if (purchasedPlanName == null) {
        break missingId;
      }

      id = R.id.recommendLeftArrow;
      ImageView recommendLeftArrow = ViewBindings.findChildViewById(rootView, id);
      if (recommendLeftArrow == null) {
        break missingId;
      }

      id = R.id.recommendPlan;
      MaterialTextView recommendPlan = ViewBindings.findChildViewById(rootView, id);
      if (recommendPlan == null) {
        break missingId;
      }

      id = R.id.recommendPlanLayout;
      LinearLayout recommendPlanLayout = ViewBindings.findChildViewById(rootView, id);
      if (recommendPlanLayout == null) {
        break missingId;
      }

      id = R.id.recommendPrice;
      MaterialTextView recommendPrice = ViewBindings.findChildViewById(rootView, id);
      if (recommendPrice == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned views.
      return new ViewHolderPurchasePlanBinding((MaterialCardView) rootView, activePlanLayout,
          leftArrow, plan, planLayout, price, purchasePlanCard, purchasedPlanName, recommendLeftArrow,
          recommendPlan, recommendPlanLayout, recommendPrice);
    }
    // Example: with the first five children present but purchasedPlanName absent, id holds
    // R.id.purchasedPlanName when the block is left. The message then ends with that resource name
    // in package:id/purchasedPlanName form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
