/*
 * Binds the delete_folder_fragment layout to typed fields for an info text view, a spinner for
 * picking a folder and a scroll view, with the root held as a ConstraintLayout. inflate builds the
 * view tree and passes its root to bind. bind checks the three children in order and throws with
 * the resource name of the first one missing.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class DeleteFolderFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView info;

  @NonNull
  public final AppCompatSpinner pickFolder;

  @NonNull
  public final ScrollView scrollView;

  private DeleteFolderFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView info, @NonNull AppCompatSpinner pickFolder,
      @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.info = info;
    this.pickFolder = pickFolder;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeleteFolderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The one-argument inflate passes a null parent and false, which yields a detached root without
   * parent-derived layout parameters.
   */
  @NonNull
  public static DeleteFolderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.delete_folder_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeleteFolderFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.info;
      MaterialTextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.pickFolder;
      AppCompatSpinner pickFolder = ViewBindings.findChildViewById(rootView, id);
      if (pickFolder == null) {
        break missingId;
      }

      // The lookup uses R.id.scroll_view while the field is named scrollView, so renaming the id
      // in the layout must be matched here.
      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      return new DeleteFolderFragmentBinding((ConstraintLayout) rootView, info, pickFolder,
          scrollView);
    }
    // getResourceName turns the numeric id back into its package:type/name form for the message,
    // and throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
