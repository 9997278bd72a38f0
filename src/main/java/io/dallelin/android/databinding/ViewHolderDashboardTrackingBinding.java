/*
 * Binds the dashboard tracking row: a rounded avatar, name, formatted date and sub text views, and
 * a right-hand container, all inside a root ConstraintLayout. Both inflate overloads inflate the
 * layout resource and then call bind. bind can also be used on its own with a root inflated
 * elsewhere. It resolves each child once by id into a public final field and throws a
 * NullPointerException naming the first id it cannot find.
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

public final class ViewHolderDashboardTrackingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView displayName;

  @NonNull
  public final MaterialTextView formattedDate;

  @NonNull
  public final ConstraintLayout rightInfo;

  @NonNull
  public final MaterialTextView subText;

  private ViewHolderDashboardTrackingBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull MaterialTextView displayName,
      @NonNull MaterialTextView formattedDate, @NonNull ConstraintLayout rightInfo,
      @NonNull MaterialTextView subText) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.displayName = displayName;
    this.formattedDate = formattedDate;
    this.rightInfo = rightInfo;
    this.subText = subText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderDashboardTrackingBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form, with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderDashboardTrackingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent forced to false, the inflater returns the layout root itself; a non-null
    // parent only provides its layout params.
    View root = inflater.inflate(R.layout.view_holder_dashboard_tracking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderDashboardTrackingBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and id is set before each one, so breaking out leaves the id of
    // the first missing view for the error message after the block.
    missingId: {
      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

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

      id = R.id.subText;
      MaterialTextView subText = ViewBindings.findChildViewById(rootView, id);
      if (subText == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout and throws ClassCastException otherwise.
      return new ViewHolderDashboardTrackingBinding((ConstraintLayout) rootView, avatar,
          displayName, formattedDate, rightInfo, subText);
    }
    // Reached only through a break; the resource name makes the exception readable, naming
    // formatted_date, for example, instead of its integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
