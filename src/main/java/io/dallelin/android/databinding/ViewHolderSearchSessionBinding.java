/*
 * Wraps a layout whose root is a single Chip and exposes that chip both as the binding root and as
 * the session field. Callers either use an inflate overload, which ends in bind, or pass an
 * already inflated view straight to bind.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;

import io.dallelin.android.R;

public final class ViewHolderSearchSessionBinding implements ViewBinding {
  @NonNull
  private final Chip rootView;

  @NonNull
  public final Chip session;

  private ViewHolderSearchSessionBinding(@NonNull Chip rootView, @NonNull Chip session) {
    this.rootView = rootView;
    this.session = session;
  }

  @Override
  @NonNull
  public Chip getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderSearchSessionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the chip gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSearchSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed here and the view is added by addView below, so the parent only supplies
    // layout params; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_search_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSearchSessionBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the chip, so session and rootView are one object; a root that is not a
    // Chip fails here with ClassCastException.
    Chip session = (Chip) rootView;

    return new ViewHolderSearchSessionBinding((Chip) rootView, session);
  }
}
