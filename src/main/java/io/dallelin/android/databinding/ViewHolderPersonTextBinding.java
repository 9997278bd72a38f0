/*
 * Binds the view_holder_person_text layout, exposing its single MaterialTextView as text beneath a
 * ConstraintLayout root. inflate creates the views and hands them to bind, which checks that the
 * text view exists before wrapping it.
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

public final class ViewHolderPersonTextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView text;

  private ViewHolderPersonTextBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderPersonTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPersonTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; when attaching is requested, the root is added
    // below, and a null parent then throws.
    View root = inflater.inflate(R.layout.view_holder_person_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPersonTextBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to report its resource name below.
    int id;
    missingId: {
      id = R.id.text;
      // A null result means the layout has no text child, and the code below reports that ID.
      MaterialTextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // Requires the root to be a ConstraintLayout.
      return new ViewHolderPersonTextBinding((ConstraintLayout) rootView, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
