/*
 * Binds a layout whose ConstraintLayout root holds one MaterialTextView, kept in sectionHeader.
 * inflate builds the tree and hands the root to bind. bind finds that text view by ID and passes
 * it to the private constructor, or throws a NullPointerException naming its ID when it is absent.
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

public final class ViewHolderSearchSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView sectionHeader;

  private ViewHolderSearchSectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView sectionHeader) {
    this.rootView = rootView;
    this.sectionHeader = sectionHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderSearchSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is not attached; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSearchSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_holder_search_section, parent, false);
    // Passing the parent with attachToRoot false lets it set layout params, while attaching stays
    // under the control of attachToParent.
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSearchSectionBinding bind(@NonNull View rootView) {
    // Breaks out of the labeled block with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.section_header;
      MaterialTextView sectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeader == null) {
        break missingId;
      }

      // The root is cast without a check, so a root that is not a ConstraintLayout throws
      // ClassCastException.
      return new ViewHolderSearchSectionBinding((ConstraintLayout) rootView, sectionHeader);
    }
    // Gives a name such as "io.dallelin.android:id/section_header", the only ID this bind can
    // report.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
