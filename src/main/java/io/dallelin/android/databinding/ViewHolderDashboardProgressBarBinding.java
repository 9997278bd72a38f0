/*
 * Binds the dashboard progress-bar row layout: a root ConstraintLayout holding an overlay
 * container, a check icon, a ContentLoadingProgressBar and two text views. The inflate overloads
 * build the view tree from the layout resource and hand its root to bind. bind resolves each child
 * by id once and keeps it in a public final field. A caller that already has the inflated root may
 * call bind directly. A missing child aborts with a NullPointerException that names its resource
 * id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderDashboardProgressBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout buttonOverlay;

  @NonNull
  public final ImageView checkIcon;

  @NonNull
  public final ContentLoadingProgressBar progressBar;

  @NonNull
  public final MaterialTextView subText;

  @NonNull
  public final MaterialTextView title;

  private ViewHolderDashboardProgressBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout buttonOverlay, @NonNull ImageView checkIcon,
      @NonNull ContentLoadingProgressBar progressBar, @NonNull MaterialTextView subText,
      @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.buttonOverlay = buttonOverlay;
    this.checkIcon = checkIcon;
    this.progressBar = progressBar;
    this.subText = subText;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderDashboardProgressBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root receives no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderDashboardProgressBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; a non-null parent still supplies layout
    // params, and the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.view_holder_dashboard_progress_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderDashboardProgressBarBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as a single error exit. The checks run in the order buttonOverlay,
    // check_icon, progressBar, subText, title, and the first null lookup breaks out with id still
    // set to that view's id.
    missingId: {
      id = R.id.buttonOverlay;
      ConstraintLayout buttonOverlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonOverlay == null) {
        break missingId;
      }

      id = R.id.check_icon;
      ImageView checkIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkIcon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ContentLoadingProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.subText;
      MaterialTextView subText = ViewBindings.findChildViewById(rootView, id);
      if (subText == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the root must itself be a ConstraintLayout
      // or the cast throws.
      return new ViewHolderDashboardProgressBarBinding((ConstraintLayout) rootView, buttonOverlay,
          checkIcon, progressBar, subText, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
