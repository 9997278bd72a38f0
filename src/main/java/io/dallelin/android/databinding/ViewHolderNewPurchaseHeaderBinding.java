/*
 * Wraps the view_holder_new_purchase_header layout: the LinearLayout root is exposed both as
 * rootView and as layout, and bind finds a LinearLayout named progressBar, a MaterialTextView
 * named progressText and a MaterialButton named subtitle, throwing with the first missing id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderNewPurchaseHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layout;

  /**
   * Typed as LinearLayout, so the element with id progressBar in the layout must be a LinearLayout
   * or the lookup's cast fails.
   */
  @NonNull
  public final LinearLayout progressBar;

  @NonNull
  public final MaterialTextView progressText;

  @NonNull
  public final MaterialButton subtitle;

  private ViewHolderNewPurchaseHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layout, @NonNull LinearLayout progressBar,
      @NonNull MaterialTextView progressText, @NonNull MaterialButton subtitle) {
    this.rootView = rootView;
    this.layout = layout;
    this.progressBar = progressBar;
    this.progressText = progressText;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderNewPurchaseHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderNewPurchaseHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent feeds layout parameters while attach stays false; the addView below attaches it
    // when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_new_purchase_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderNewPurchaseHeaderBinding bind(@NonNull View rootView) {
    // Records the id of the first missing child view so it can be reported by name.
    int id;
    missingId: {
      // The root itself, taken by cast rather than lookup, so it cannot be missing; a
      // non-LinearLayout root throws ClassCastException before any child is searched.
      LinearLayout layout = (LinearLayout) rootView;
      LinearLayout progressBar = ViewBindings.findChildViewById(rootView, R.id.progressBar);
      if (progressBar == null) {
        id = R.id.progressBar;
        break missingId;
      }
      MaterialTextView progressText = ViewBindings.findChildViewById(rootView, R.id.progressText);
      if (progressText == null) {
        id = R.id.progressText;
        break missingId;
      }
      // subtitle is the last check, so it is reported only when progressBar and progressText were
      // both found.
      MaterialButton subtitle = ViewBindings.findChildViewById(rootView, R.id.subtitle);
      if (subtitle == null) {
        id = R.id.subtitle;
        break missingId;
      }
      // The same root reference goes in twice, once as rootView and once as layout.
      return new ViewHolderNewPurchaseHeaderBinding((LinearLayout) rootView, layout, progressBar,
          progressText, subtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
