/*
 * Binds the view_holder_new_search_attachments layout, exposing its single RecyclerView beneath a
 * ConstraintLayout root. The inflate overloads create the view hierarchy and hand it to bind,
 * which checks that the RecyclerView exists and wraps it together with the root.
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

import io.dallelin.android.R;

public final class ViewHolderNewSearchAttachmentsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private ViewHolderNewSearchAttachmentsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderNewSearchAttachmentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the root has no layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderNewSearchAttachmentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the root is added to parent by hand, which
    // requires a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.view_holder_new_search_attachments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderNewSearchAttachmentsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to report its resource name below.
    int id;
    missingId: {
      id = R.id.recycler_view;
      // If the layout lacks recycler_view, the lookup yields null and the method throws an
      // exception naming that ID instead of returning a partial binding.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new ViewHolderNewSearchAttachmentsBinding((ConstraintLayout) rootView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
