/*
 * Wraps fragment_signature_v2 with typed fields for a LinearLayout and a RecyclerView under a
 * ConstraintLayout root. The inflate overloads only build the tree and optionally attach it; bind
 * does the id lookups and refuses to build an instance unless both views are found.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

/**
 * Typed handles to editToolbar and recyclerview of fragment_signature_v2 under a ConstraintLayout
 * root.
 */
public final class FragmentSignatureV2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Set once in the constructor and never reassigned, like every view field here.
   */
  @NonNull
  public final LinearLayout editToolbar;

  @NonNull
  public final RecyclerView recyclerview;

  private FragmentSignatureV2Binding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout editToolbar, @NonNull RecyclerView recyclerview) {
    this.rootView = rootView;
    this.editToolbar = editToolbar;
    this.recyclerview = recyclerview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSignatureV2Binding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent, and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSignatureV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_signature_v2, parent, false);
    // attachToParent with a null parent fails with NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSignatureV2Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // editToolbar is checked before recyclerview, so it is the one named when both are missing.
      id = R.id.editToolbar;
      LinearLayout editToolbar = ViewBindings.findChildViewById(rootView, id);
      if (editToolbar == null) {
        break missingId;
      }

      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new FragmentSignatureV2Binding((ConstraintLayout) rootView, editToolbar, recyclerview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException rather than returning null, so callers never receive a
    // partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
