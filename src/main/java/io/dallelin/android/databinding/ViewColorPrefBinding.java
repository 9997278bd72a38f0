/*
 * Inflates view_color_pref and binds its ConstraintLayout root, a RoundedImageView preview and a
 * title TextView. Inflation and lookup are split: inflate builds the hierarchy and then calls
 * bind, while bind can also be called on its own with an existing root of this layout.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class ViewColorPrefBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView colorPreview;

  @NonNull
  public final TextView colorTitle;

  private ViewColorPrefBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView colorPreview, @NonNull TextView colorTitle) {
    this.rootView = rootView;
    this.colorPreview = colorPreview;
    this.colorTitle = colorTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewColorPrefBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewColorPrefBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false, so attachment happens only through the explicit addView,
    // after the layout params for parent have been applied.
    View root = inflater.inflate(R.layout.view_color_pref, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewColorPrefBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id left set for the error message.
    int id;
    missingId: {
      id = R.id.color_preview;
      // colorPreview is checked first, so a layout missing both children reports color_preview.
      RoundedImageView colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.color_title;
      TextView colorTitle = ViewBindings.findChildViewById(rootView, id);
      if (colorTitle == null) {
        break missingId;
      }

      return new ViewColorPrefBinding((ConstraintLayout) rootView, colorPreview, colorTitle);
    }
    // Converts the id left by the break into its resource name, so the exception text names
    // color_title or color_preview rather than printing a raw int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
