/*
 * Wraps the folder list header layout, with three required children: expand button, title and
 * warning image. inflate builds R.layout.view_holder_folder_list_header and forwards the root to
 * bind. bind checks the ids in order and stores the views in final fields through the private
 * constructor. Any missing id makes bind throw NullPointerException with that resource's name, so
 * callers never receive a holder with null views.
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

import io.dallelin.android.R;

public final class ViewHolderFolderListHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton nodeExpandButton;

  @NonNull
  public final MaterialTextView nodeTitle;

  @NonNull
  public final ImageView nodeWarning;

  private ViewHolderFolderListHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton nodeExpandButton, @NonNull MaterialTextView nodeTitle,
      @NonNull ImageView nodeWarning) {
    this.rootView = rootView;
    this.nodeExpandButton = nodeExpandButton;
    this.nodeTitle = nodeTitle;
    this.nodeWarning = nodeWarning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFolderListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFolderListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; attaching happens in the next step and only
    // if requested, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_holder_folder_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFolderListHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.node_expand_button;
      ImageButton nodeExpandButton = ViewBindings.findChildViewById(rootView, id);
      if (nodeExpandButton == null) {
        break missingId;
      }

      id = R.id.node_title;
      MaterialTextView nodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (nodeTitle == null) {
        break missingId;
      }

      id = R.id.node_warning;
      ImageView nodeWarning = ViewBindings.findChildViewById(rootView, id);
      if (nodeWarning == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException once all three
      // children were found.
      return new ViewHolderFolderListHeaderBinding((LinearLayout) rootView, nodeExpandButton,
          nodeTitle, nodeWarning);
    }
    // id keeps the value set before the break. With node_expand_button missing, the message names
    // it even if node_warning is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
