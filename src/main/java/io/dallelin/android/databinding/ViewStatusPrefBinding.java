/*
 * Binds the view_status_pref layout, giving typed access to its two MaterialTextView children and
 * its ConstraintLayout root. The inflate overloads build the tree and pass it to bind. bind looks
 * the children up in a fixed order, statusText then status_title, and throws a
 * NullPointerException naming the first absent one, so it never returns a half-built binding.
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

public final class ViewStatusPrefBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView statusText;

  @NonNull
  public final MaterialTextView statusTitle;

  private ViewStatusPrefBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView statusText, @NonNull MaterialTextView statusTitle) {
    this.rootView = rootView;
    this.statusText = statusText;
    this.statusTitle = statusTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStatusPrefBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStatusPrefBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the inflater returns the layout's own root; given a parent, its
    // layout params are still applied, and addView attaches afterwards.
    View root = inflater.inflate(R.layout.view_status_pref, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStatusPrefBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.statusText;
      MaterialTextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The field statusTitle maps to the resource id status_title, while statusText keeps camel
      // case in its id; renaming either id in the layout breaks this lookup.
      id = R.id.status_title;
      MaterialTextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      return new ViewStatusPrefBinding((ConstraintLayout) rootView, statusText, statusTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
