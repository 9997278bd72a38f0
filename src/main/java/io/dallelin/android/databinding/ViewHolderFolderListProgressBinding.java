/*
 * Wraps the folder list progress row layout, which shows a count, image and title alongside a
 * ContentLoadingProgressBar. inflate builds R.layout.view_holder_folder_list_progress and hands
 * the root to bind. bind resolves the four required children in a fixed order and stores them in
 * final fields through the private constructor. If any id is absent, bind throws
 * NullPointerException naming the first absent resource instead of returning a holder.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderFolderListProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialTextView nodeCount;

  @NonNull
  public final ImageView nodeImage;

  @NonNull
  public final MaterialTextView nodeTitle;

  @NonNull
  public final ContentLoadingProgressBar progressBar;

  private ViewHolderFolderListProgressBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView nodeCount, @NonNull ImageView nodeImage,
      @NonNull MaterialTextView nodeTitle, @NonNull ContentLoadingProgressBar progressBar) {
    this.rootView = rootView;
    this.nodeCount = nodeCount;
    this.nodeImage = nodeImage;
    this.nodeTitle = nodeTitle;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFolderListProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFolderListProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false applies parent's layout params without adding the view. The
    // following addView attaches it only when asked, and a null parent is then not allowed.
    View root = inflater.inflate(R.layout.view_holder_folder_list_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFolderListProgressBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.node_count;
      MaterialTextView nodeCount = ViewBindings.findChildViewById(rootView, id);
      if (nodeCount == null) {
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

      id = R.id.progressBar;
      // The view under progressBar must be a ContentLoadingProgressBar for the typed result to
      // hold.
      ContentLoadingProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root has to be a LinearLayout, or this cast throws ClassCastException after all four
      // lookups succeed.
      return new ViewHolderFolderListProgressBinding((LinearLayout) rootView, nodeCount, nodeImage,
          nodeTitle, progressBar);
    }
    // id is whatever was assigned before the failing break. Checks go node_count, node_image,
    // node_title, progressBar, so if node_image and progressBar are both gone, node_image is
    // named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
