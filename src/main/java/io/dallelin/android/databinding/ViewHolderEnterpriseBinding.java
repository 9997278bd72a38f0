/*
 * Binds the enterprise row layout: a request access button, a separator view, and info and title
 * texts, all inside a root ConstraintLayout. The inflate overloads inflate the layout and call
 * bind. bind resolves each child by id once into a public final field, or throws a
 * NullPointerException naming the first missing id. The layout field is the root itself rather
 * than a separate child.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderEnterpriseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnRequestAccess;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final View separator;

  @NonNull
  public final MaterialTextView textInfo;

  @NonNull
  public final MaterialTextView textTitle;

  private ViewHolderEnterpriseBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnRequestAccess, @NonNull ConstraintLayout layout,
      @NonNull View separator, @NonNull MaterialTextView textInfo,
      @NonNull MaterialTextView textTitle) {
    this.rootView = rootView;
    this.btnRequestAccess = btnRequestAccess;
    this.layout = layout;
    this.separator = separator;
    this.textInfo = textInfo;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderEnterpriseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderEnterpriseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; a given parent only shapes layout params before the
    // optional addView.
    View root = inflater.inflate(R.layout.view_holder_enterprise, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderEnterpriseBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the order btnRequestAccess, separator, textInfo, textTitle. Each sets id
    // first, so a break leaves the id of the first view not found.
    missingId: {
      id = R.id.btnRequestAccess;
      MaterialButton btnRequestAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestAccess == null) {
        break missingId;
      }

      // layout is the root cast to ConstraintLayout, not a lookup, so it can never be reported
      // missing, and getRoot and layout return the same object. A root of another type throws
      // ClassCastException here.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.textInfo;
      MaterialTextView textInfo = ViewBindings.findChildViewById(rootView, id);
      if (textInfo == null) {
        break missingId;
      }

      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new ViewHolderEnterpriseBinding((ConstraintLayout) rootView, btnRequestAccess, layout,
          separator, textInfo, textTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
