/*
 * Binds a ConstraintLayout-rooted layout with two MaterialTextViews, state and text. bind requires
 * state first and then text, stopping at the first missing one. The inflate overloads create the
 * view and pass it to bind.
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

public final class ViewHolderTaskBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView state;

  @NonNull
  public final MaterialTextView text;

  private ViewHolderTaskBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView state, @NonNull MaterialTextView text) {
    this.rootView = rootView;
    this.state = state;
    this.text = text;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the view stays detached and receives no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params; attachToParent true needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.view_holder_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderTaskBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked before text, so when both are missing the error names state.
      MaterialTextView state = ViewBindings.findChildViewById(rootView, R.id.state);
      if (state == null) {
        id = R.id.state;
        break missingId;
      }
      MaterialTextView text = ViewBindings.findChildViewById(rootView, R.id.text);
      if (text == null) {
        id = R.id.text;
        break missingId;
      }
      // The root cast comes after both lookups, so a wrong root type surfaces as
      // ClassCastException only once the children are found.
      return new ViewHolderTaskBinding((ConstraintLayout) rootView, state, text);
    }
    // Resolves the first missing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
