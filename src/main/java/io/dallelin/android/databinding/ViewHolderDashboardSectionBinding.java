/*
 * Holds typed references for the dashboard section header row: a root ConstraintLayout with a
 * header text and a more button, both MaterialTextView. inflate builds the view tree and passes
 * its root to bind. bind finds both children by id and builds the binding, or throws a
 * NullPointerException naming the id that is absent.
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

import io.dallelin.android.R;

public final class ViewHolderDashboardSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView moreButton;

  @NonNull
  public final MaterialTextView sectionHeader;

  private ViewHolderDashboardSectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView moreButton, @NonNull MaterialTextView sectionHeader) {
    this.rootView = rootView;
    this.moreButton = moreButton;
    this.sectionHeader = sectionHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderDashboardSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderDashboardSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; attaching is left to the addView call below.
    View root = inflater.inflate(R.layout.view_holder_dashboard_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderDashboardSectionBinding bind(@NonNull View rootView) {
    int id;
    // section_header is checked only after more_button is found, so when both are missing the
    // message names more_button.
    missingId: {
      id = R.id.more_button;
      MaterialTextView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.section_header;
      MaterialTextView sectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeader == null) {
        break missingId;
      }

      return new ViewHolderDashboardSectionBinding((ConstraintLayout) rootView, moreButton,
          sectionHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
