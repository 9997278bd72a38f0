/*
 * Gives typed references to fragment_pgp_keys: a ConstraintLayout root with a RecyclerView and a
 * SwipeRefreshLayout inside. Every inflate call and every direct bind call goes through the same
 * id checks, so no instance is created with a missing child.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

/**
 * Typed handles to recyclerview and refreshView of fragment_pgp_keys under a ConstraintLayout root.
 */
public final class FragmentPgpKeysBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerview;

  /**
   * Non-null by construction, as bind throws before reaching the constructor if refreshView is
   * absent.
   */
  @NonNull
  public final SwipeRefreshLayout refreshView;

  private FragmentPgpKeysBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerview, @NonNull SwipeRefreshLayout refreshView) {
    this.rootView = rootView;
    this.recyclerview = recyclerview;
    this.refreshView = refreshView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPgpKeysBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a binding whose root has no parent; adding it to a container is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPgpKeysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the inflated root as the return value; the parent, if any, only shapes its
    // layout parameters.
    View root = inflater.inflate(R.layout.fragment_pgp_keys, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPgpKeysBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Order matters only for reporting: recyclerview is tried first, then refreshView.
    missingId: {
      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.refreshView;
      SwipeRefreshLayout refreshView = ViewBindings.findChildViewById(rootView, id);
      if (refreshView == null) {
        break missingId;
      }

      return new FragmentPgpKeysBinding((ConstraintLayout) rootView, recyclerview, refreshView);
    }
    // Resolves id to its full resource name, so the message ends in the "package:id/entry" form of
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
