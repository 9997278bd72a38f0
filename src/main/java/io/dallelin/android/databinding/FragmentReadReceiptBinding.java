/*
 * Inflates the read-receipt screen and exposes its receipts RecyclerView and MaterialToolbar
 * alongside the ConstraintLayout root. Both inflate overloads lead to bind, which checks the list
 * first and the toolbar second. bind builds the binding only if both views are found; otherwise a
 * NullPointerException names the first absent id.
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

import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

public final class FragmentReadReceiptBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView receiptsRecyclerView;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentReadReceiptBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView receiptsRecyclerView, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.receiptsRecyclerView = receiptsRecyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReadReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReadReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps root as the layout's own view. If attachToParent is true,
    // parent must not be null or addView fails.
    View root = inflater.inflate(R.layout.fragment_read_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReadReceiptBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.receiptsRecyclerView;
      RecyclerView receiptsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (receiptsRecyclerView == null) {
        break missingId;
      }

      // This check is reached only after the list was found, so if both views are missing the
      // exception names receiptsRecyclerView, not toolbar.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a root of another type gives a ClassCastException
      // instead of the missing-view error.
      return new FragmentReadReceiptBinding((ConstraintLayout) rootView, receiptsRecyclerView,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
