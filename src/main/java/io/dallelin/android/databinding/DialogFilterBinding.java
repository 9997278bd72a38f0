/*
 * Binds the dialog_filter layout: its LinearLayout root and two LinearLayout children,
 * checkBoxGroup and radioGroup, both typed here as plain LinearLayouts. inflate builds the view
 * tree, and bind checks the two children in order. If either is missing, bind throws naming the
 * first missing id.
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

import io.dallelin.android.R;

public final class DialogFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout checkBoxGroup;

  @NonNull
  public final LinearLayout radioGroup;

  private DialogFilterBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout checkBoxGroup, @NonNull LinearLayout radioGroup) {
    this.rootView = rootView;
    this.checkBoxGroup = checkBoxGroup;
    this.radioGroup = radioGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be this layout's root, because the lookups search only its descendants. Passing
   * an unrelated view makes the first lookup return null, and the method throws.
   */
  @NonNull
  public static DialogFilterBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.checkBoxGroup;
      LinearLayout checkBoxGroup = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxGroup == null) {
        break missingId;
      }

      id = R.id.radioGroup;
      LinearLayout radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      // Both lookups have succeeded by this point, so the binding never holds a null child; the
      // root cast can still throw a ClassCastException.
      return new DialogFilterBinding((LinearLayout) rootView, checkBoxGroup, radioGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
