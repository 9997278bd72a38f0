/*
 * Wraps the footer layout, whose root LinearLayout is also exposed as the layout field next to the
 * required textTitle view. inflate builds R.layout.view_holder_footer and hands the root to bind.
 * bind casts the root and looks up textTitle, then stores both in final fields through the private
 * constructor.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final MaterialTextView textTitle;

  private ViewHolderFooterBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout layout,
      @NonNull MaterialTextView textTitle) {
    this.rootView = rootView;
    this.layout = layout;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; the view is attached below when attachToParent is true,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFooterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // layout is the root itself rather than a looked-up child, so layout and getRoot() refer to
      // the same object. A non-LinearLayout root throws ClassCastException here, before any id
      // lookup runs.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new ViewHolderFooterBinding((LinearLayout) rootView, layout, textTitle);
    }
    // textTitle is the only lookup that can break, so the message always names textTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
