/*
 * Wraps the account label layout, which has a ConstraintLayout root and one required label text
 * view. inflate builds R.layout.view_holder_from_account_label and passes the root to bind. bind
 * finds the label, then stores it with the root in final fields through the private constructor.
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

public final class ViewHolderFromAccountLabelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView label;

  private ViewHolderFromAccountLabelBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView label) {
    this.rootView = rootView;
    this.label = label;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFromAccountLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFromAccountLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives parent's layout params without adding the view;
    // addView below attaches it only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_from_account_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFromAccountLabelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.label;
      MaterialTextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException even though
      // label was found.
      return new ViewHolderFromAccountLabelBinding((ConstraintLayout) rootView, label);
    }
    // label is the only checked view, so any failure here reports label's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
