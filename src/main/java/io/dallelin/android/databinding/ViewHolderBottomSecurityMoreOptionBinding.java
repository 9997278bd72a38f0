/*
 * Holds typed references to one inflated layout: its root ConstraintLayout and the title text view
 * inside it. Both inflate overloads build the view tree and then pass it to bind. A caller that
 * already has the tree calls bind directly. bind fills the fields and throws if the title view is
 * absent.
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

public final class ViewHolderBottomSecurityMoreOptionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the same object as rootView, because bind casts the root itself instead of searching
   * for a child.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final MaterialTextView textTitle;

  private ViewHolderBottomSecurityMoreOptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull MaterialTextView textTitle) {
    this.rootView = rootView;
    this.layout = layout;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderBottomSecurityMoreOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderBottomSecurityMoreOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false so the inflater can build layout params from it without
    // attaching the root. Attachment happens only when asked for, and attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_holder_bottom_security_more_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderBottomSecurityMoreOptionBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // This cast runs first, so a root that is not a ConstraintLayout fails with
      // ClassCastException before textTitle is searched for.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new ViewHolderBottomSecurityMoreOptionBinding((ConstraintLayout) rootView, layout,
          textTitle);
    }
    // Resource names have the form package:type/entry, so a missing textTitle gives "Missing
    // required view with ID: io.dallelin.android:id/textTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
