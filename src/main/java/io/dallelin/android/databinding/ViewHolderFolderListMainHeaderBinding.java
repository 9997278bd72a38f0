/*
 * Wraps the main folder list header layout, which has a single required title view. inflate builds
 * R.layout.view_holder_folder_list_main_header and passes the root to bind. bind looks up the
 * title and stores it, with the root, in final fields through the private constructor.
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

public final class ViewHolderFolderListMainHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialTextView nodeTitle;

  private ViewHolderFolderListMainHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView nodeTitle) {
    this.rootView = rootView;
    this.nodeTitle = nodeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFolderListMainHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFolderListMainHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; addView below attaches the view when attachToParent
    // is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_folder_list_main_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFolderListMainHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.node_title;
      MaterialTextView nodeTitle = ViewBindings.findChildViewById(rootView, id);
      // node_title is the only required child, so this null check is the sole path to the
      // exception below.
      if (nodeTitle == null) {
        break missingId;
      }

      // Requires a LinearLayout root; any other root type throws ClassCastException here.
      return new ViewHolderFolderListMainHeaderBinding((LinearLayout) rootView, nodeTitle);
    }
    // This can only be node_title's id, since it is the one lookup that can break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
