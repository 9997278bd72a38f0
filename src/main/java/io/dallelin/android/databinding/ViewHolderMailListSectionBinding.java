/*
 * Wraps the view_holder_mail_list_section layout: inflate creates the views and hands the root to
 * bind, which looks up an ImageButton and a MaterialTextView header, then returns a holder with
 * both plus the root.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderMailListSectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton imageButton;

  @NonNull
  public final MaterialTextView sectionHeader;

  private ViewHolderMailListSectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton imageButton, @NonNull MaterialTextView sectionHeader) {
    this.rootView = rootView;
    this.imageButton = imageButton;
    this.sectionHeader = sectionHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderMailListSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderMailListSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters during inflation, but the view is added by hand below,
    // so a null parent is fine unless attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_mail_list_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderMailListSectionBinding bind(@NonNull View rootView) {
    // Records the id of the first missing child view so it can be reported by name.
    int id;
    // Lookups run in order and stop at the first miss: if both children were absent, the message
    // would name imageButton, not section_header.
    missingId: {
      ImageButton imageButton = ViewBindings.findChildViewById(rootView, R.id.imageButton);
      if (imageButton == null) {
        id = R.id.imageButton;
        break missingId;
      }
      MaterialTextView sectionHeader = ViewBindings.findChildViewById(rootView, R.id.section_header);
      if (sectionHeader == null) {
        id = R.id.section_header;
        break missingId;
      }
      // Needs a ConstraintLayout root; another root type throws ClassCastException here rather
      // than the NullPointerException below.
      return new ViewHolderMailListSectionBinding((ConstraintLayout) rootView, imageButton,
          sectionHeader);
    }
    // Reached only through a break, so id holds the resource id of the first child that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
