/*
 * Wraps a view tree inflated from the view_holder_purchased_details layout and holds typed
 * references to its root and thirteen public view fields, so callers read fields instead of
 * looking views up. Either inflate overload builds the tree and then passes its root to bind, and
 * bind is the only caller of the private constructor. bind looks up each child by resource ID in a
 * fixed order. It stops at the first one it cannot find and throws a NullPointerException naming
 * that ID. Every field is final and set once, so a binding keeps referring to the same views.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

public final class ViewHolderPurchasedDetailsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout devices;

  @NonNull
  public final LinearLayout devicesLayout;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ImageView leftArrow;

  @NonNull
  public final TextView otherPlan;

  /**
   * Not looked up by ID: bind fills it with the root view itself, so it never differs from
   * getRoot().
   */
  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final TextView plan;

  @NonNull
  public final LinearLayout planDetails;

  @NonNull
  public final RelativeLayout planDetailsDesc;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout renews;

  @NonNull
  public final TextView renewsDesc;

  @NonNull
  public final TextView username;

  /**
   * Private so that instances come only from bind, which has already checked that every looked-up
   * view exists.
   */
  private ViewHolderPurchasedDetailsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout devices, @NonNull LinearLayout devicesLayout,
      @NonNull LinearLayout layout, @NonNull ImageView leftArrow, @NonNull TextView otherPlan,
      @NonNull ConstraintLayout parentLayout, @NonNull TextView plan,
      @NonNull LinearLayout planDetails, @NonNull RelativeLayout planDetailsDesc,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout renews, @NonNull TextView renewsDesc,
      @NonNull TextView username) {
    this.rootView = rootView;
    this.devices = devices;
    this.devicesLayout = devicesLayout;
    this.layout = layout;
    this.leftArrow = leftArrow;
    this.otherPlan = otherPlan;
    this.parentLayout = parentLayout;
    this.plan = plan;
    this.planDetails = planDetails;
    this.planDetailsDesc = planDetailsDesc;
    this.progressBar = progressBar;
    this.renews = renews;
    this.renewsDesc = renewsDesc;
    this.username = username;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderPurchasedDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so nothing is attached and the caller must add getRoot() to a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPurchasedDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so it only supplies layout params for the
    // root; attaching is done below, after inflation.
    View root = inflater.inflate(R.layout.view_holder_purchased_details, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPurchasedDetailsBinding bind(@NonNull View rootView) {
    // Breaks out of the labeled block with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.devices;
      // Returns null when no view with this ID sits under rootView, which sends control to the
      // throw after the block.
      RelativeLayout devices = ViewBindings.findChildViewById(rootView, id);
      if (devices == null) {
        break missingId;
      }

      id = R.id.devices_layout;
      LinearLayout devicesLayout = ViewBindings.findChildViewById(rootView, id);
      if (devicesLayout == null) {
        break missingId;
      }

      id = R.id.layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.leftArrow;
      ImageView leftArrow = ViewBindings.findChildViewById(rootView, id);
      if (leftArrow == null) {
        break missingId;
      }

      id = R.id.otherPlan;
      TextView otherPlan = ViewBindings.findChildViewById(rootView, id);
      if (otherPlan == null) {
        break missingId;
      }

      // Needs no null check because the root itself is cast; a root that is not a ConstraintLayout
      // fails here with ClassCastException rather than the missing-view message.
      ConstraintLayout parentLayout = (ConstraintLayout) rootView;

      id = R.id.plan;
      TextView plan = ViewBindings.findChildViewById(rootView, id);
      if (plan == null) {
        break missingId;
      }

      id = R.id.planDetails;
      LinearLayout planDetails = ViewBindings.findChildViewById(rootView, id);
      if (planDetails == null) {
        break missingId;
      }

      id = R.id.planDetailsDesc;
      RelativeLayout planDetailsDesc = ViewBindings.findChildViewById(rootView, id);
      if (planDetailsDesc == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.renews;
      LinearLayout renews = ViewBindings.findChildViewById(rootView, id);
      if (renews == null) {
        break missingId;
      }

      id = R.id.renewsDesc;
      TextView renewsDesc = ViewBindings.findChildViewById(rootView, id);
      if (renewsDesc == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the root is cast again, so rootView and
      // parentLayout hold the same object.
      return new ViewHolderPurchasedDetailsBinding((ConstraintLayout) rootView, devices,
          devicesLayout, layout, leftArrow, otherPlan, parentLayout, plan, planDetails,
          planDetailsDesc, progressBar, renews, renewsDesc, username);
    }
    // Gives the full resource name, such as "io.dallelin.android:id/plan" when plan is the first
    // view absent. Views are checked in field order, so only the first gap is reported even if
    // several are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
