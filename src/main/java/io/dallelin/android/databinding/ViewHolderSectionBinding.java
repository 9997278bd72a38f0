/*
 * Binds a layout whose ConstraintLayout root holds one header text view with the section_header
 * id. Both inflate overloads end in bind, which looks the header up once and keeps the reference
 * in the binding.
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

public final class ViewHolderSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView sectionHeader;

  private ViewHolderSectionBinding(@NonNull ConstraintLayout rootView,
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
  public static ViewHolderSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the view is left detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; when attachToParent is true it must be
    // non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.view_holder_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSectionBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block holds the lookups: a missing view records its id and breaks out, and the
    // code after the block turns that id into an error, while success returns from inside.
    missingId: {
      MaterialTextView sectionHeader = ViewBindings.findChildViewById(rootView, R.id.section_header);
      if (sectionHeader == null) {
        id = R.id.section_header;
        break missingId;
      }
      return new ViewHolderSectionBinding((ConstraintLayout) rootView, sectionHeader);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception
    // message names the missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
