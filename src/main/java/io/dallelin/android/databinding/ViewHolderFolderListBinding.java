/*
 * Wraps the folder list row layout, whose avatar uses the RoundedImageView class from
 * core.classes.views. inflate builds R.layout.view_holder_folder_list and passes the root to bind.
 * bind resolves five required children: avatar, count, expand button, image and title. It stores
 * them in final fields through the private constructor. Because every access path ends in bind, a
 * holder exists only when all five views were found, and a missing one raises NullPointerException
 * naming its resource.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class ViewHolderFolderListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView nodeCount;

  @NonNull
  public final ImageButton nodeExpandButton;

  @NonNull
  public final ImageView nodeImage;

  @NonNull
  public final MaterialTextView nodeTitle;

  private ViewHolderFolderListBinding(@NonNull LinearLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull MaterialTextView nodeCount,
      @NonNull ImageButton nodeExpandButton, @NonNull ImageView nodeImage,
      @NonNull MaterialTextView nodeTitle) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.nodeCount = nodeCount;
    this.nodeExpandButton = nodeExpandButton;
    this.nodeImage = nodeImage;
    this.nodeTitle = nodeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFolderListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFolderListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while passing false lets the row receive parent-derived layout params without
    // being added. attachToParent then decides whether addView runs, and it needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.view_holder_folder_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFolderListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.avatar;
      // The lookup is typed to RoundedImageView, so the layout must declare that class for this
      // id.
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.node_count;
      MaterialTextView nodeCount = ViewBindings.findChildViewById(rootView, id);
      if (nodeCount == null) {
        break missingId;
      }

      id = R.id.node_expand_button;
      ImageButton nodeExpandButton = ViewBindings.findChildViewById(rootView, id);
      if (nodeExpandButton == null) {
        break missingId;
      }

      id = R.id.node_image;
      ImageView nodeImage = ViewBindings.findChildViewById(rootView, id);
      if (nodeImage == null) {
        break missingId;
      }

      id = R.id.node_title;
      MaterialTextView nodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (nodeTitle == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout; another root type fails this cast with
      // ClassCastException.
      return new ViewHolderFolderListBinding((LinearLayout) rootView, avatar, nodeCount,
          nodeExpandButton, nodeImage, nodeTitle);
    }
    // Only a break reaches here, with id set to the failed lookup. With node_count and node_title
    // both absent, node_count is named since it is checked earlier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
