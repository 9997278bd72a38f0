/*
 * Wraps the bottom_security_fragment layout, exposing its RecyclerView and title text as typed
 * fields on top of the ConstraintLayout root. Callers obtain an instance from inflate or bind;
 * bind finds recyclerview, then textTitle, and throws if either is absent.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * Typed handles to recyclerview and textTitle of bottom_security_fragment under a ConstraintLayout
 * root.
 */
public final class BottomSecurityFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final MaterialTextView textTitle;

  private BottomSecurityFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerview, @NonNull MaterialTextView textTitle) {
    this.rootView = rootView;
    this.recyclerview = recyclerview;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root the binding was built from, typed as ConstraintLayout so no cast is
    // needed at the call site.
    return rootView;
  }

  @NonNull
  public static BottomSecurityFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root with no parent; the caller adds getRoot() wherever it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSecurityFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_security_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSecurityFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // If recyclerview is missing, the break happens here with id still set to R.id.recyclerview,
      // and textTitle is never looked up.
      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new BottomSecurityFragmentBinding((ConstraintLayout) rootView, recyclerview,
          textTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Resolved names follow the package:id/name form, so the message points at the layout entry
    // that has to be present.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
