/*
 * Gives typed access to the view_holder_bottom_security_footer layout, whose one required child is
 * a MaterialTextView named textInfo under a ConstraintLayout root. The inflate overloads inflate
 * the layout and pass its root to bind. The public layout field is that same root, so only
 * textInfo is looked up.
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

public final class ViewHolderBottomSecurityFooterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final MaterialTextView textInfo;

  private ViewHolderBottomSecurityFooterBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull MaterialTextView textInfo) {
    this.rootView = rootView;
    this.layout = layout;
    this.textInfo = textInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderBottomSecurityFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderBottomSecurityFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. A true attachToParent adds the view below and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_holder_bottom_security_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderBottomSecurityFooterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The cast precedes the lookup, so a non-ConstraintLayout root throws ClassCastException
      // before textInfo is checked.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      // As the sole lookup, a missing textInfo is the only path to the exception below, with id
      // already set to R.id.textInfo.
      id = R.id.textInfo;
      MaterialTextView textInfo = ViewBindings.findChildViewById(rootView, id);
      if (textInfo == null) {
        break missingId;
      }

      return new ViewHolderBottomSecurityFooterBinding((ConstraintLayout) rootView, layout,
          textInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
