/*
 * Wraps the view_holder_new_purchase_title layout: bind finds the ImageView info and the
 * MaterialTextView title under a LinearLayout root and returns them in a holder; inflate creates
 * the views and then calls bind.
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

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderNewPurchaseTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView info;

  @NonNull
  public final MaterialTextView title;

  /**
   * Private, so every instance comes from bind after both children were found, which is what the
   * NonNull annotations on the fields rely on.
   */
  private ViewHolderNewPurchaseTitleBinding(@NonNull LinearLayout rootView, @NonNull ImageView info,
      @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.info = info;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderNewPurchaseTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderNewPurchaseTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout parameters but not attached here; with attachToParent true,
    // the addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_new_purchase_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderNewPurchaseTitleBinding bind(@NonNull View rootView) {
    // Records the id of the first missing child view so it can be reported by name.
    int id;
    // Lookups stop at the first null: if info is absent, title is not searched and the message
    // names info.
    missingId: {
      ImageView info = ViewBindings.findChildViewById(rootView, R.id.info);
      if (info == null) {
        id = R.id.info;
        break missingId;
      }
      MaterialTextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        id = R.id.title;
        break missingId;
      }
      return new ViewHolderNewPurchaseTitleBinding((LinearLayout) rootView, info, title);
    }
    // getResourceName resolves the stored id to its package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
