/*
 * Gives typed access to the view_holder_bottom_security_errors layout: two MaterialTextViews,
 * textTitle and textTitleLeft, under a ConstraintLayout root. The inflate overloads inflate the
 * layout and pass its root to bind, which requires both texts. The public layout field holds the
 * root itself rather than a looked-up child.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderBottomSecurityErrorsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final MaterialTextView textTitle;

  @NonNull
  public final MaterialTextView textTitleLeft;

  private ViewHolderBottomSecurityErrorsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull MaterialTextView textTitle,
      @NonNull MaterialTextView textTitleLeft) {
    this.rootView = rootView;
    this.layout = layout;
    this.textTitle = textTitle;
    this.textTitleLeft = textTitleLeft;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderBottomSecurityErrorsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so no container layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderBottomSecurityErrorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled after inflating by addView, so it must not be true with a null
    // parent.
    View root = inflater.inflate(R.layout.view_holder_bottom_security_errors, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderBottomSecurityErrorsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Casting the root first means a wrong root type fails with ClassCastException before either
      // text lookup runs.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      // textTitle is searched before textTitleLeft, so with both absent the message names
      // textTitle.
      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.textTitleLeft;
      MaterialTextView textTitleLeft = ViewBindings.findChildViewById(rootView, id);
      if (textTitleLeft == null) {
        break missingId;
      }

      return new ViewHolderBottomSecurityErrorsBinding((ConstraintLayout) rootView, layout,
          textTitle, textTitleLeft);
    }
    // Reached only after a break, with id holding the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
