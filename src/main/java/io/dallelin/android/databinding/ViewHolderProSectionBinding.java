/*
 * Wraps view_holder_pro_section, whose LinearLayout root is exposed both through getRoot and
 * through the layout field. inflate creates the tree and passes it to bind. bind finds the
 * progress bar and title by id and builds the binding, throwing if either is absent.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * A view binding Binds for the widgets in the layout view_holder_pro_section.xml
 */
public final class ViewHolderProSectionBinding implements ViewBinding {

  private final LinearLayout rootView;

  /**
   * Same object as rootView, not a separate child view.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialTextView textTitle;

  private ViewHolderProSectionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout layout,
      @NonNull ProgressBar progressBar, @NonNull MaterialTextView textTitle) {
    this.rootView = rootView;
    this.layout = layout;
    this.progressBar = progressBar;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderProSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so no layout params come from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderProSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so root is always the inflated layout. addView below does the
    // attaching and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_pro_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderProSectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before any lookup, so a root of the wrong type fails with a class cast
      // error before any missing-id check runs.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new ViewHolderProSectionBinding((LinearLayout) rootView, layout, progressBar,
          textTitle);
    }
    // Reached only by a break; id then holds progressBar or textTitle, whichever lookup returned
    // null first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
