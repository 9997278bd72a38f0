/*
 * Binds a layout with a separator view and a title text under a root ConstraintLayout, so callers
 * can use the fields without calling findViewById. inflate creates the tree and calls bind. bind
 * first casts the root, then resolves separator and then textTitle. The first one that is absent
 * ends the lookups, and bind throws with its resource name.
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

public final class ViewHolderBottomSecurityTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout layout;

  /**
   * Typed only as View, so only the base View methods are available on it without a further cast.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final MaterialTextView textTitle;

  private ViewHolderBottomSecurityTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull View separator,
      @NonNull MaterialTextView textTitle) {
    this.rootView = rootView;
    this.layout = layout;
    this.separator = separator;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderBottomSecurityTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderBottomSecurityTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below gives the same attached result as letting the
    // inflater attach the root. A non-null parent is required when attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_bottom_security_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderBottomSecurityTitleBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // The cast happens before any lookup, so a wrong root type surfaces as ClassCastException
      // rather than as a missing-ID message.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      // separator is checked before textTitle. If both are absent, the exception names separator.
      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new ViewHolderBottomSecurityTitleBinding((ConstraintLayout) rootView, layout, separator,
          textTitle);
    }
    // For a missing separator, the message ends with a name of the form package:id/separator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
