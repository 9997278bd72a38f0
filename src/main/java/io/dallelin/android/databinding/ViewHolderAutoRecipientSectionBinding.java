/*
 * Gives typed access to the view_holder_auto_recipient_section layout, whose one required view is
 * a MaterialTextView named sectionHeader under a ConstraintLayout root. The inflate overloads
 * inflate the layout and pass its root to bind, which looks the header up by id and throws if it
 * is absent.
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

public final class ViewHolderAutoRecipientSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView sectionHeader;

  private ViewHolderAutoRecipientSectionBinding(@NonNull ConstraintLayout rootView,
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
  public static ViewHolderAutoRecipientSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderAutoRecipientSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to the inflater keeps parent as a source of layout params only. The view is
    // added below on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_auto_recipient_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderAutoRecipientSectionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Only one lookup exists, so any break means section_header is missing and id already holds
    // R.id.section_header.
    missingId: {
      id = R.id.section_header;
      MaterialTextView sectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeader == null) {
        break missingId;
      }

      return new ViewHolderAutoRecipientSectionBinding((ConstraintLayout) rootView, sectionHeader);
    }
    // Converts the id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
