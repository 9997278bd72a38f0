/*
 * Binds the view_holder_old_purchase_header layout, exposing a progress bar, a purchase button,
 * two text views and two LinearLayout groups, purchaseNow and purchased, under a ConstraintLayout
 * root. Callers reach it through inflate, which builds the views and delegates to bind, or through
 * bind directly on an existing root. bind resolves all six children in declaration order and
 * refuses to build the object if any is absent, throwing a NullPointerException that names the
 * first missing ID.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderOldPurchaseHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton purchaseButton;

  @NonNull
  public final MaterialTextView purchaseInfo;

  @NonNull
  public final LinearLayout purchaseNow;

  @NonNull
  public final LinearLayout purchased;

  @NonNull
  public final MaterialTextView thankYouMessage;

  private ViewHolderOldPurchaseHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull MaterialButton purchaseButton,
      @NonNull MaterialTextView purchaseInfo, @NonNull LinearLayout purchaseNow,
      @NonNull LinearLayout purchased, @NonNull MaterialTextView thankYouMessage) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.purchaseButton = purchaseButton;
    this.purchaseInfo = purchaseInfo;
    this.purchaseNow = purchaseNow;
    this.purchased = purchased;
    this.thankYouMessage = thankYouMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderOldPurchaseHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a parent, which leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderOldPurchaseHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the parent is used only for layout params, and addView runs
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_old_purchase_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderOldPurchaseHeaderBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to report its resource name below.
    int id;
    // The six lookups run in field order and the first null stops the rest; if progressBar and
    // purchaseButton exist but purchaseInfo does not, id still holds R.id.purchaseInfo and the
    // message reports purchaseInfo, even when later views are missing too.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.purchaseButton;
      MaterialButton purchaseButton = ViewBindings.findChildViewById(rootView, id);
      if (purchaseButton == null) {
        break missingId;
      }

      id = R.id.purchaseInfo;
      MaterialTextView purchaseInfo = ViewBindings.findChildViewById(rootView, id);
      if (purchaseInfo == null) {
        break missingId;
      }

      id = R.id.purchaseNow;
      LinearLayout purchaseNow = ViewBindings.findChildViewById(rootView, id);
      if (purchaseNow == null) {
        break missingId;
      }

      id = R.id.purchased;
      LinearLayout purchased = ViewBindings.findChildViewById(rootView, id);
      if (purchased == null) {
        break missingId;
      }

      id = R.id.thankYouMessage;
      MaterialTextView thankYouMessage = ViewBindings.findChildViewById(rootView, id);
      if (thankYouMessage == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the cast requires a ConstraintLayout root.
      return new ViewHolderOldPurchaseHeaderBinding((ConstraintLayout) rootView, progressBar,
          purchaseButton, purchaseInfo, purchaseNow, purchased, thankYouMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
