/*
 * Binds a list row layout with an avatar, two MaterialTextViews and a nested ConstraintLayout
 * under a ConstraintLayout root. Both inflate overloads inflate the layout and finish in bind.
 * bind looks up the four children in field order and builds the binding through the private
 * constructor only when all are found; otherwise it throws a NullPointerException naming the first
 * ID it missed. The fields are final, so each binding keeps the views it was built with.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class ViewHolderReadByReceiptListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView displayName;

  @NonNull
  public final MaterialTextView formattedDate;

  /**
   * Found by ID below the root, unlike rootView, which is the root itself.
   */
  @NonNull
  public final ConstraintLayout rightInfo;

  private ViewHolderReadByReceiptListBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull MaterialTextView displayName,
      @NonNull MaterialTextView formattedDate, @NonNull ConstraintLayout rightInfo) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.displayName = displayName;
    this.formattedDate = formattedDate;
    this.rightInfo = rightInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderReadByReceiptListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderReadByReceiptListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params here; attaching waits for the
    // step below.
    View root = inflater.inflate(R.layout.view_holder_read_by_receipt_list, parent, false);
    // Requires a non-null parent when true, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderReadByReceiptListBinding bind(@NonNull View rootView) {
    // Breaks out of the labeled block with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      // Runs only after avatar was found; if display_name is also absent, id now holds its ID, so
      // the message reports this view.
      id = R.id.display_name;
      MaterialTextView displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }

      id = R.id.formatted_date;
      MaterialTextView formattedDate = ViewBindings.findChildViewById(rootView, id);
      if (formattedDate == null) {
        break missingId;
      }

      id = R.id.right_info;
      ConstraintLayout rightInfo = ViewBindings.findChildViewById(rootView, id);
      if (rightInfo == null) {
        break missingId;
      }

      // Each cast here assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new ViewHolderReadByReceiptListBinding((ConstraintLayout) rootView, avatar,
          displayName, formattedDate, rightInfo);
    }
    // getResourceName turns the numeric ID back into a readable name, such as
    // "io.dallelin.android:id/right_info".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
