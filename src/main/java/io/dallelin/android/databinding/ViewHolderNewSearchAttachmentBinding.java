/*
 * Binds the view_holder_new_search_attachment layout to typed references: an image, a name text
 * view, a description text view and a progress bar under a ConstraintLayout root. Both inflate
 * overloads end in bind, and bind can also be called on a root inflated elsewhere. bind looks up
 * each child in a fixed order and throws a NullPointerException naming the first missing ID, so
 * any instance it returns holds all four views.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderNewSearchAttachmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView attachmentImg;

  @NonNull
  public final MaterialTextView attachmentName;

  @NonNull
  public final ProgressBar attachmentProgress;

  @NonNull
  public final MaterialTextView attachmentsDesc;

  private ViewHolderNewSearchAttachmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView attachmentImg, @NonNull MaterialTextView attachmentName,
      @NonNull ProgressBar attachmentProgress, @NonNull MaterialTextView attachmentsDesc) {
    this.rootView = rootView;
    this.attachmentImg = attachmentImg;
    this.attachmentName = attachmentName;
    this.attachmentProgress = attachmentProgress;
    this.attachmentsDesc = attachmentsDesc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderNewSearchAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root unattached and without layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderNewSearchAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below, and attachToParent
    // true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.view_holder_new_search_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderNewSearchAttachmentBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to report its resource name below.
    int id;
    // id is reset before each lookup, so a break leaves it at the first missing view; with
    // attachment_img found but attachment_name absent, the message names attachment_name.
    missingId: {
      id = R.id.attachment_img;
      ImageView attachmentImg = ViewBindings.findChildViewById(rootView, id);
      if (attachmentImg == null) {
        break missingId;
      }

      id = R.id.attachment_name;
      MaterialTextView attachmentName = ViewBindings.findChildViewById(rootView, id);
      if (attachmentName == null) {
        break missingId;
      }

      id = R.id.attachment_progress;
      ProgressBar attachmentProgress = ViewBindings.findChildViewById(rootView, id);
      if (attachmentProgress == null) {
        break missingId;
      }

      id = R.id.attachments_desc;
      MaterialTextView attachmentsDesc = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsDesc == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type fails here
      // with ClassCastException.
      return new ViewHolderNewSearchAttachmentBinding((ConstraintLayout) rootView, attachmentImg,
          attachmentName, attachmentProgress, attachmentsDesc);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
