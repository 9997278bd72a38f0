/*
 * Wraps the alert_email_edit layout so callers reach its edit field without casting: either
 * inflate call inflates the layout and hands the root to bind, which looks up the single required
 * child and builds the holder, or throws naming the missing id.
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

import com.google.android.material.textfield.TextInputEditText;

import io.dallelin.android.R;

/**
 * Typed handles to edit of alert_email_edit under a ConstraintLayout root.
 */
public final class AlertEmailEditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText edit;

  private AlertEmailEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText edit) {
    this.rootView = rootView;
    this.edit = edit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertEmailEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertEmailEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater apply the parent's layout parameters, while false keeps it
    // from attaching, so attaching happens once below and only when asked.
    View root = inflater.inflate(R.layout.alert_email_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertEmailEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.edit;
      TextInputEditText edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      return new AlertEmailEditBinding((ConstraintLayout) rootView, edit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, for example one ending in id/edit when the edit
    // field is absent from the inflated tree.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
