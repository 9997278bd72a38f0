/*
 * Gives typed access to the view_holder_auto_recipient_email layout: a ShapeableImageView named
 * openButton and a MaterialTextView named title under a ConstraintLayout root. The inflate
 * overloads inflate the layout and pass the root to bind, which requires both children and builds
 * the instance.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderAutoRecipientEmailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView openButton;

  @NonNull
  public final MaterialTextView title;

  private ViewHolderAutoRecipientEmailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView openButton, @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.openButton = openButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderAutoRecipientEmailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderAutoRecipientEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. When attachToParent is true the view is added below, which
    // throws if parent is null.
    View root = inflater.inflate(R.layout.view_holder_auto_recipient_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderAutoRecipientEmailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // openButton is checked before title, so with both absent the message names openButton; id
    // always holds the id of the lookup that failed.
    missingId: {
      id = R.id.openButton;
      ShapeableImageView openButton = ViewBindings.findChildViewById(rootView, id);
      if (openButton == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only here, so a non-ConstraintLayout root that has both children throws
      // ClassCastException.
      return new ViewHolderAutoRecipientEmailBinding((ConstraintLayout) rootView, openButton, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
