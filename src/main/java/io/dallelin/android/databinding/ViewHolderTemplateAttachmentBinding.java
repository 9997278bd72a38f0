/*
 * Holds typed references to the five views of the template attachment row layout, so callers avoid
 * repeated id lookups. Either inflate overload creates the layout and passes its root to bind.
 * bind resolves the children in a fixed order and builds an instance only if every one is found;
 * otherwise it throws, naming the first absent id. The fields are final and set once in the
 * private constructor, so a binding always refers to the view tree it was bound to.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderTemplateAttachmentBinding implements ViewBinding {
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

  @NonNull
  public final ImageButton closeBtn;

  /**
   * Only reachable from bind, which has already checked every argument for null.
   */
  private ViewHolderTemplateAttachmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView attachmentImg, @NonNull MaterialTextView attachmentName,
      @NonNull ProgressBar attachmentProgress, @NonNull MaterialTextView attachmentsDesc,
      @NonNull ImageButton closeBtn) {
    this.rootView = rootView;
    this.attachmentImg = attachmentImg;
    this.attachmentName = attachmentName;
    this.attachmentProgress = attachmentProgress;
    this.attachmentsDesc = attachmentsDesc;
    this.closeBtn = closeBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout_ attributes have no parent to resolve against, and
   * the view is returned unattached.
   */
  @NonNull
  public static ViewHolderTemplateAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderTemplateAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attaching is requested, so the parent only supplies
    // layout params and addView below does the attaching. A true attachToParent with a null parent
    // fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.view_holder_template_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderTemplateAttachmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Breaking out of this labelled block skips the return and lands on the error path, with id
    // still set to the lookup that failed.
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

      id = R.id.close_btn;
      ImageButton closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type raises
      // ClassCastException here.
      return new ViewHolderTemplateAttachmentBinding((ConstraintLayout) rootView, attachmentImg,
          attachmentName, attachmentProgress, attachmentsDesc, closeBtn);
    }
    // If attachment_img is present but attachment_name is not, the block exits at the second
    // lookup and the message ends in id/attachment_name; the later views are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
