/*
 * Gives typed access to the view_holder_attachment_submit_ticket layout: an ImageView, two
 * MaterialTextViews, a ProgressBar and an ImageButton under a ConstraintLayout root. The inflate
 * overloads inflate the layout and hand the root to bind, which looks up all five children by id
 * and throws on the first one missing. A binding therefore only exists when every field is
 * non-null.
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

public final class ViewHolderAttachmentSubmitTicketBinding implements ViewBinding {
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

  private ViewHolderAttachmentSubmitTicketBinding(@NonNull ConstraintLayout rootView,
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

  @NonNull
  public static ViewHolderAttachmentSubmitTicketBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderAttachmentSubmitTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView after inflating rather than by the inflater, so attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_attachment_submit_ticket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderAttachmentSubmitTicketBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run attachment_img, attachment_name, attachment_progress, attachments_desc,
    // close_btn, setting id before each. If only close_btn is absent, the first four succeed and
    // the break leaves id at R.id.close_btn.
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

      // The root cast happens only after all five lookups pass, so a wrong root type surfaces as
      // ClassCastException rather than the missing-view error.
      return new ViewHolderAttachmentSubmitTicketBinding((ConstraintLayout) rootView, attachmentImg,
          attachmentName, attachmentProgress, attachmentsDesc, closeBtn);
    }
    // The resource name, not the integer id, goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
