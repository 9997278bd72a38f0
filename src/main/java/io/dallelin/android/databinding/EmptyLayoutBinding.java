/*
 * Wraps the empty_layout layout, a ConstraintLayout with no bound children, so the binding exposes
 * only its root. inflate creates the view, and bind wraps it without doing any lookups.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import io.dallelin.android.R;

public final class EmptyLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private EmptyLayoutBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmptyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmptyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.empty_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmptyLayoutBinding bind(@NonNull View rootView) {
    // With no child lookups that could fail, this explicit check is the only guard. A null
    // argument becomes a NullPointerException naming rootView instead of a binding with a null
    // root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new EmptyLayoutBinding((ConstraintLayout) rootView);
  }
}
