/*
 * Binds the view_holder_pgp_key_info layout, exposing two MaterialTextView headers,
 * highPriorityHeader and lowPriorityHeader, under a ConstraintLayout root. inflate builds the view
 * hierarchy and passes it to bind, which resolves both headers and throws a NullPointerException
 * naming the missing ID if either is absent.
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

public final class ViewHolderPgpKeyInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView highPriorityHeader;

  @NonNull
  public final MaterialTextView lowPriorityHeader;

  private ViewHolderPgpKeyInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView highPriorityHeader, @NonNull MaterialTextView lowPriorityHeader) {
    this.rootView = rootView;
    this.highPriorityHeader = highPriorityHeader;
    this.lowPriorityHeader = lowPriorityHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderPgpKeyInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root unattached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPgpKeyInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; the root is added by hand only when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_pgp_key_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPgpKeyInfoBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to report its resource name below.
    int id;
    // highPriorityHeader is checked first, so if both headers are missing the error names
    // highPriorityHeader.
    missingId: {
      id = R.id.highPriorityHeader;
      MaterialTextView highPriorityHeader = ViewBindings.findChildViewById(rootView, id);
      if (highPriorityHeader == null) {
        break missingId;
      }

      id = R.id.lowPriorityHeader;
      MaterialTextView lowPriorityHeader = ViewBindings.findChildViewById(rootView, id);
      if (lowPriorityHeader == null) {
        break missingId;
      }

      // The cast assumes a ConstraintLayout at the top of the layout.
      return new ViewHolderPgpKeyInfoBinding((ConstraintLayout) rootView, highPriorityHeader,
          lowPriorityHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
