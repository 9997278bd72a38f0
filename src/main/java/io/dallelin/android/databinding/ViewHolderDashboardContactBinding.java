/*
 * Wraps the dashboard contact row layout in an object that holds typed references to its root and
 * five child views. Callers either inflate the layout through one of the two inflate overloads,
 * which both end in bind, or pass an already inflated root straight to bind. bind looks up every
 * child once, so later code reads the fields instead of searching the view tree again. It fails
 * fast with a NullPointerException that names the first child it cannot find.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class ViewHolderDashboardContactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton appCompatImageButton;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView displayName;

  @NonNull
  public final ConstraintLayout rightInfo;

  @NonNull
  public final MaterialTextView subText;

  /**
   * Reachable only through bind, which has already checked that every argument is non-null.
   */
  private ViewHolderDashboardContactBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton appCompatImageButton, @NonNull RoundedImageView avatar,
      @NonNull MaterialTextView displayName, @NonNull ConstraintLayout rightInfo,
      @NonNull MaterialTextView subText) {
    this.rootView = rootView;
    this.appCompatImageButton = appCompatImageButton;
    this.avatar = avatar;
    this.displayName = displayName;
    this.rightInfo = rightInfo;
    this.subText = subText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderDashboardContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderDashboardContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here so the inflater uses parent only to build layout params; attaching is
    // done separately below, and only when asked.
    View root = inflater.inflate(R.layout.view_holder_dashboard_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderDashboardContactBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id in id before the lookup, so a break out of this block leaves id
    // holding the first child not found, in field order; the ids after it are never tried.
    missingId: {
      id = R.id.appCompatImageButton;
      AppCompatImageButton appCompatImageButton = ViewBindings.findChildViewById(rootView, id);
      if (appCompatImageButton == null) {
        break missingId;
      }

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

      // The cast throws ClassCastException if the given root is not a ConstraintLayout.
      return new ViewHolderDashboardContactBinding((ConstraintLayout) rootView, appCompatImageButton,
          avatar, displayName, rightInfo, subText);
    }
    // getResourceName turns the numeric id into its package:type/entry resource name, so the
    // message names the view rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
