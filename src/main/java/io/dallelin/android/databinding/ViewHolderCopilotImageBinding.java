/*
 * Holds the avatar, follow-up icon and name views of the image row. inflate turns the layout
 * resource into a detached tree, adds it to parent when asked, and passes it to bind. bind finds
 * each child by id below the root and fails with the resource name of the missing id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class ViewHolderCopilotImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final ImageView followUp;

  @NonNull
  public final MaterialTextView name;

  private ViewHolderCopilotImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull ImageView followUp,
      @NonNull MaterialTextView name) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.followUp = followUp;
    this.name = name;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so inflate returns the row root, not the parent; addView below does the
    // attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_copilot_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotImageBinding bind(@NonNull View rootView) {
    int id;
    // On a null lookup, break leaves id at the view just tried; e.g. a missing follow_up reports
    // R.id.follow_up's name, and name is then never searched.
    missingId: {
      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.follow_up;
      ImageView followUp = ViewBindings.findChildViewById(rootView, id);
      if (followUp == null) {
        break missingId;
      }

      id = R.id.name;
      MaterialTextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      return new ViewHolderCopilotImageBinding((ConstraintLayout) rootView, avatar, followUp, name);
    }
    // getResourceName turns the numeric id into its full resource name for the message, and it
    // throws Resources.NotFoundException itself if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
