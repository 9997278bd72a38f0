/*
 * Wraps the view_holder_more_option layout, whose root is a LinearLayout, exposing three
 * MaterialButtons, a title MaterialTextView and the root itself again as layout; bind checks each
 * child in order and throws on the first missing one.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderMoreOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton delay;

  /**
   * Same object as rootView: bind fills it from the root itself, not from a lookup, so it can
   * never be the missing view.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final MaterialButton negative;

  @NonNull
  public final MaterialButton positive;

  @NonNull
  public final MaterialTextView textTitle;

  private ViewHolderMoreOptionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton delay, @NonNull LinearLayout layout, @NonNull MaterialButton negative,
      @NonNull MaterialButton positive, @NonNull MaterialTextView textTitle) {
    this.rootView = rootView;
    this.delay = delay;
    this.layout = layout;
    this.negative = negative;
    this.positive = positive;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderMoreOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderMoreOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses the parent only for layout parameters; the view is attached below only if
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_more_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderMoreOptionBinding bind(@NonNull View rootView) {
    // Records the id of the first missing child view so it can be reported by name.
    int id;
    missingId: {
      // Checked first, so a layout lacking delay reports delay even if negative, positive or
      // textTitle are also absent.
      MaterialButton delay = ViewBindings.findChildViewById(rootView, R.id.delay);
      if (delay == null) {
        id = R.id.delay;
        break missingId;
      }
      // No lookup and no null check: the root is cast directly, so a non-LinearLayout root throws
      // ClassCastException here, before negative is searched.
      LinearLayout layout = (LinearLayout) rootView;
      MaterialButton negative = ViewBindings.findChildViewById(rootView, R.id.negative);
      if (negative == null) {
        id = R.id.negative;
        break missingId;
      }
      MaterialButton positive = ViewBindings.findChildViewById(rootView, R.id.positive);
      if (positive == null) {
        id = R.id.positive;
        break missingId;
      }
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, R.id.textTitle);
      if (textTitle == null) {
        id = R.id.textTitle;
        break missingId;
      }
      // rootView and layout receive the same reference, so getRoot() and the layout field return
      // one view.
      return new ViewHolderMoreOptionBinding((LinearLayout) rootView, delay, layout, negative,
          positive, textTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
