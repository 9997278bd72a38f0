/*
 * Wraps the shared inbox header layout, whose ctaBtn and dismiss children are LinearLayout
 * containers rather than button widgets. inflate builds
 * R.layout.view_holder_folder_list_shared_inbox_header and sends the root to bind. bind finds the
 * four required children in order, ctaBtn through node_title, and stores them in final fields
 * through the private constructor. If any is absent, bind throws NullPointerException naming the
 * first missing resource.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderFolderListSharedInboxHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout ctaBtn;

  @NonNull
  public final LinearLayout dismiss;

  @NonNull
  public final ImageView nodeImage;

  @NonNull
  public final MaterialTextView nodeTitle;

  private ViewHolderFolderListSharedInboxHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout ctaBtn, @NonNull LinearLayout dismiss, @NonNull ImageView nodeImage,
      @NonNull MaterialTextView nodeTitle) {
    this.rootView = rootView;
    this.ctaBtn = ctaBtn;
    this.dismiss = dismiss;
    this.nodeImage = nodeImage;
    this.nodeTitle = nodeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFolderListSharedInboxHeaderBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so no container layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFolderListSharedInboxHeaderBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent because it is passed with attach false; actual attaching is a
    // separate step below and requires a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_folder_list_shared_inbox_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFolderListSharedInboxHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.ctaBtn;
      // ctaBtn is typed as a LinearLayout, so click handling would be set on a container view, not
      // a Button.
      LinearLayout ctaBtn = ViewBindings.findChildViewById(rootView, id);
      if (ctaBtn == null) {
        break missingId;
      }

      id = R.id.dismiss;
      LinearLayout dismiss = ViewBindings.findChildViewById(rootView, id);
      if (dismiss == null) {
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

      // A non-LinearLayout root fails this cast with ClassCastException even when all four
      // children were found.
      return new ViewHolderFolderListSharedInboxHeaderBinding((LinearLayout) rootView, ctaBtn,
          dismiss, nodeImage, nodeTitle);
    }
    // Reached only through a break, so id is the failed lookup's id. With ctaBtn missing, it is
    // reported first regardless of later ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
