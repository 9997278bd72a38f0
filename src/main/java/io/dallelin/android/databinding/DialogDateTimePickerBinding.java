/*
 * Binds the dialog_date_time_picker layout: a LinearLayout root with two text fields, one for a
 * picked date and one for a picked time. inflate creates the view tree, and bind resolves both
 * fields by id, checking picked_date before picked_time. If either is missing, bind throws with
 * the resource name of the first one it could not find.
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

import com.google.android.material.textfield.TextInputEditText;

import io.dallelin.android.R;

public final class DialogDateTimePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText pickedDate;

  @NonNull
  public final TextInputEditText pickedTime;

  private DialogDateTimePickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText pickedDate, @NonNull TextInputEditText pickedTime) {
    this.rootView = rootView;
    this.pickedDate = pickedDate;
    this.pickedTime = pickedTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDateTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent is handled here rather than by the inflater, so bind always receives the
   * layout's own root view instead of the parent the inflater would return.
   */
  @NonNull
  public static DialogDateTimePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_date_time_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDateTimePickerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // If picked_date resolves but picked_time does not, id is R.id.picked_time at the break, and
    // the exception names that resource.
    missingId: {
      id = R.id.picked_date;
      TextInputEditText pickedDate = ViewBindings.findChildViewById(rootView, id);
      if (pickedDate == null) {
        break missingId;
      }

      id = R.id.picked_time;
      TextInputEditText pickedTime = ViewBindings.findChildViewById(rootView, id);
      if (pickedTime == null) {
        break missingId;
      }

      // Requires a LinearLayout root; any other root type throws a ClassCastException here.
      return new DialogDateTimePickerBinding((LinearLayout) rootView, pickedDate, pickedTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
