/*
 * Binds a ConstraintLayout-rooted layout with one MaterialTextView header under the section_header
 * id, either through an inflate overload or directly through bind on an existing view.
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

public final class ViewHolderSignatureSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView sectionHeader;

  private ViewHolderSignatureSectionBinding(@NonNull ConstraintLayout rootView,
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
  public static ViewHolderSignatureSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent leaves the view detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSignatureSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; with attachToParent true it must be non-null,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.view_holder_signature_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSignatureSectionBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup records its id and leaves the labeled block; only a successful lookup
    // returns from inside it.
    missingId: {
      MaterialTextView sectionHeader = ViewBindings.findChildViewById(rootView, R.id.section_header);
      if (sectionHeader == null) {
        id = R.id.section_header;
        break missingId;
      }
      return new ViewHolderSignatureSectionBinding((ConstraintLayout) rootView, sectionHeader);
    }
    // Translates the id into its resource name so the thrown message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
