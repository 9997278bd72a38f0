/*
 * Binds the dialog_snooze layout, a LinearLayout root holding a done button and five NumberPicker
 * widgets for an offset, day of week, hour, minute and AM/PM. inflate turns the layout into views
 * and passes the root to bind. bind resolves six children in the order done, AM/PM, day of week,
 * hour, minute, offset. It throws with the resource name of the first missing one, so a layout
 * missing both snooze_hour and snooze_offset reports snooze_hour.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.dallelin.android.R;

public final class DialogSnoozeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton done;

  @NonNull
  public final NumberPicker snoozeAmPm;

  @NonNull
  public final NumberPicker snoozeDayOfWeek;

  @NonNull
  public final NumberPicker snoozeHour;

  @NonNull
  public final NumberPicker snoozeMinute;

  @NonNull
  public final NumberPicker snoozeOffset;

  /**
   * Stores all six views as given; only bind calls this, after it has checked each one for null.
   */
  private DialogSnoozeBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton done,
      @NonNull NumberPicker snoozeAmPm, @NonNull NumberPicker snoozeDayOfWeek,
      @NonNull NumberPicker snoozeHour, @NonNull NumberPicker snoozeMinute,
      @NonNull NumberPicker snoozeOffset) {
    this.rootView = rootView;
    this.done = done;
    this.snoozeAmPm = snoozeAmPm;
    this.snoozeDayOfWeek = snoozeDayOfWeek;
    this.snoozeHour = snoozeHour;
    this.snoozeMinute = snoozeMinute;
    this.snoozeOffset = snoozeOffset;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSnoozeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static DialogSnoozeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_snooze, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSnoozeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.done;
      MaterialButton done = ViewBindings.findChildViewById(rootView, id);
      if (done == null) {
        break missingId;
      }

      id = R.id.snooze_am_pm;
      NumberPicker snoozeAmPm = ViewBindings.findChildViewById(rootView, id);
      if (snoozeAmPm == null) {
        break missingId;
      }

      id = R.id.snooze_day_of_week;
      NumberPicker snoozeDayOfWeek = ViewBindings.findChildViewById(rootView, id);
      if (snoozeDayOfWeek == null) {
        break missingId;
      }

      id = R.id.snooze_hour;
      NumberPicker snoozeHour = ViewBindings.findChildViewById(rootView, id);
      if (snoozeHour == null) {
        break missingId;
      }

      id = R.id.snooze_minute;
      NumberPicker snoozeMinute = ViewBindings.findChildViewById(rootView, id);
      if (snoozeMinute == null) {
        break missingId;
      }

      // snooze_offset is checked last, so its absence is reported only once all five earlier views
      // have resolved.
      id = R.id.snooze_offset;
      NumberPicker snoozeOffset = ViewBindings.findChildViewById(rootView, id);
      if (snoozeOffset == null) {
        break missingId;
      }

      return new DialogSnoozeBinding((LinearLayout) rootView, done, snoozeAmPm, snoozeDayOfWeek,
          snoozeHour, snoozeMinute, snoozeOffset);
    }
    // The message carries the full resource name in package:id/name form, for example ending in
    // id/snooze_minute, rather than the bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
