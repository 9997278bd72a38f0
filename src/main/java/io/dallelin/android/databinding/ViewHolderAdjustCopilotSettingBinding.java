/*
 * Gives typed access to the views of the view_holder_adjust_copilot_setting layout. Both inflate
 * overloads inflate the layout and pass its root to bind, which looks up each required child by id
 * and builds the instance. bind also works on a view inflated elsewhere. The root must be a
 * LinearLayout, and the public layout field holds that same root rather than a child.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

import io.dallelin.android.R;

public final class ViewHolderAdjustCopilotSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView avatar;

  @NonNull
  public final ShapeableImageView dropdown;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView textView;

  private ViewHolderAdjustCopilotSettingBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView avatar, @NonNull ShapeableImageView dropdown,
      @NonNull LinearLayout layout, @NonNull TextView textView) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.dropdown = dropdown;
    this.layout = layout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderAdjustCopilotSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderAdjustCopilotSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so parent only supplies layout params. Attaching happens by hand
    // below, and then parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.view_holder_adjust_copilot_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderAdjustCopilotSettingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each id is stored before its lookup, so a break leaves id naming the first absent view: with
    // avatar and dropdown found but text_view absent, id ends as R.id.text_view.
    missingId: {
      id = R.id.avatar;
      ShapeableImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.dropdown;
      ShapeableImageView dropdown = ViewBindings.findChildViewById(rootView, id);
      if (dropdown == null) {
        break missingId;
      }

      // This cast runs before text_view is checked, so a root that is not a LinearLayout throws
      // ClassCastException even if text_view is also missing.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.text_view;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ViewHolderAdjustCopilotSettingBinding((LinearLayout) rootView, avatar, dropdown,
          layout, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
