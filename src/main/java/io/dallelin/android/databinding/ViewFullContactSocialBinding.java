/*
 * Inflates view_full_contact_social, whose root is a LinearLayout holding an ImageView and a
 * TextView, and wraps these views in one object. Callers either inflate a new hierarchy, which is
 * then passed to bind, or call bind directly on an existing root of the same layout.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

public final class ViewFullContactSocialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView socialImage;

  @NonNull
  public final TextView socialName;

  private ViewFullContactSocialBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView socialImage, @NonNull TextView socialName) {
    this.rootView = rootView;
    this.socialImage = socialImage;
    this.socialName = socialName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFullContactSocialBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is detached and has no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFullContactSocialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater; the branch below decides it.
    View root = inflater.inflate(R.layout.view_full_contact_social, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFullContactSocialBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id left set for the error message.
    int id;
    missingId: {
      id = R.id.social_image;
      // A null result means no descendant has this id, and control jumps past the block with id
      // equal to R.id.social_image.
      ImageView socialImage = ViewBindings.findChildViewById(rootView, id);
      if (socialImage == null) {
        break missingId;
      }

      id = R.id.social_name;
      TextView socialName = ViewBindings.findChildViewById(rootView, id);
      if (socialName == null) {
        break missingId;
      }

      // Both views were found; the cast requires a LinearLayout root.
      return new ViewFullContactSocialBinding((LinearLayout) rootView, socialImage, socialName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
