/*
 * Wraps a layout whose root ConstraintLayout contains one card view, and exposes the card through
 * the color field. inflate builds the tree and then calls bind, which throws if the card is
 * absent.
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

import com.google.android.material.card.MaterialCardView;

import io.dallelin.android.R;

public final class ViewHolderColorPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView color;

  private ViewHolderColorPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView color) {
    this.rootView = rootView;
    this.color = color;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout_ attributes on the root element are not turned into
    // layout params at this point.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_holder_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderColorPickerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // This is the only required child, so any exception thrown by this bind always names this
      // ID.
      id = R.id.color;
      MaterialCardView color = ViewBindings.findChildViewById(rootView, id);
      if (color == null) {
        break missingId;
      }

      // The root is cast only after the lookup succeeds. A root of the wrong type that contains
      // color throws ClassCastException here.
      return new ViewHolderColorPickerBinding((ConstraintLayout) rootView, color);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
