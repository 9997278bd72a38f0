/*
 * Gives typed access to the views of the view_holder_adjust_copilot_tone layout: two numbered sets
 * of avatar, TextView and LinearLayout under a LinearLayout root. The inflate overloads inflate
 * the layout and pass its root to bind, which looks up six children by id in a fixed order. The
 * layout field is the root itself, not a looked-up child.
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

public final class ViewHolderAdjustCopilotToneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView avatar1;

  @NonNull
  public final ShapeableImageView avatar2;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final LinearLayout layout1;

  @NonNull
  public final LinearLayout layout2;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  private ViewHolderAdjustCopilotToneBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView avatar1, @NonNull ShapeableImageView avatar2,
      @NonNull LinearLayout layout, @NonNull LinearLayout layout1, @NonNull LinearLayout layout2,
      @NonNull TextView textView1, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.avatar1 = avatar1;
    this.avatar2 = avatar2;
    this.layout = layout;
    this.layout1 = layout1;
    this.layout2 = layout2;
    this.textView1 = textView1;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderAdjustCopilotToneBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is inflated without container layout params and left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderAdjustCopilotToneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is attached by hand after inflating, so a true attachToParent with a null parent
    // throws from addView.
    View root = inflater.inflate(R.layout.view_holder_adjust_copilot_tone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderAdjustCopilotToneBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run avatar1, avatar2, layout1, layout2, text_view1, text_view2, and each sets id
    // first. If avatar1 and avatar2 exist but layout1 does not, the break leaves id at
    // R.id.layout1 and the later views are never searched.
    missingId: {
      id = R.id.avatar1;
      ShapeableImageView avatar1 = ViewBindings.findChildViewById(rootView, id);
      if (avatar1 == null) {
        break missingId;
      }

      id = R.id.avatar2;
      ShapeableImageView avatar2 = ViewBindings.findChildViewById(rootView, id);
      if (avatar2 == null) {
        break missingId;
      }

      // The root is cast here, between the avatar and layout1 lookups, so a non-LinearLayout root
      // throws ClassCastException before layout1 onward are checked.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.layout1;
      LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }

      id = R.id.layout2;
      LinearLayout layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }

      id = R.id.text_view1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.text_view2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new ViewHolderAdjustCopilotToneBinding((LinearLayout) rootView, avatar1, avatar2,
          layout, layout1, layout2, textView1, textView2);
    }
    // Reached only through a break; the resource name makes the exception identify the missing
    // view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
