/*
 * Binds the feature row layout, whose root is a LinearLayout holding an account container, a
 * rounded avatar, a left arrow image and a title text. inflate creates the tree from the layout
 * resource and passes the root to bind. bind resolves each child by id into a public final field.
 * Because layout refers to the root itself, only four children are searched for, and a missing one
 * ends in a NullPointerException naming its id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class ViewHolderFeatureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout account;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ImageView leftArrow;

  @NonNull
  public final TextView title;

  private ViewHolderFeatureBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout account, @NonNull RoundedImageView avatar,
      @NonNull LinearLayout layout, @NonNull ImageView leftArrow, @NonNull TextView title) {
    this.rootView = rootView;
    this.account = account;
    this.avatar = avatar;
    this.layout = layout;
    this.leftArrow = leftArrow;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFeatureBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the root is neither given container layout params nor
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; the addView below does that, and only when
    // requested.
    View root = inflater.inflate(R.layout.view_holder_feature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFeatureBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so breaking out leaves the first missing id for the message after
    // the block.
    missingId: {
      id = R.id.account;
      RelativeLayout account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      // This root cast throws ClassCastException when the root is not a LinearLayout, before
      // leftArrow is looked up.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.leftArrow;
      ImageView leftArrow = ViewBindings.findChildViewById(rootView, id);
      if (leftArrow == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ViewHolderFeatureBinding((LinearLayout) rootView, account, avatar, layout,
          leftArrow, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
