/*
 * Binds the text field row layout, pairing the CCTextInputEditText input with a warning text view.
 * inflate produces the view tree, and bind looks up both children in turn, building the binding
 * only when both exist. A missing child stops the lookups and becomes a NullPointerException
 * carrying that child's resource name.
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

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;
import io.dallelin.android.views.CCTextInputEditText;

/**
 * Instances are created only through bind, so every public field is non-null for the binding's
 * lifetime.
 */
public final class ViewHolderTextFieldBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CCTextInputEditText textField;

  @NonNull
  public final MaterialTextView warningText;

  private ViewHolderTextFieldBinding(@NonNull ConstraintLayout rootView,
      @NonNull CCTextInputEditText textField, @NonNull MaterialTextView warningText) {
    this.rootView = rootView;
    this.textField = textField;
    this.warningText = warningText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderTextFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderTextFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given for layout params only; addView below attaches the view when requested,
    // and throws if parent is null.
    View root = inflater.inflate(R.layout.view_holder_text_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderTextFieldBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.text_field;
      CCTextInputEditText textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      // Reached only after text_field was found; if warningText is absent, the error names
      // warningText.
      id = R.id.warningText;
      MaterialTextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      // Rejects any root that is not a ConstraintLayout with ClassCastException.
      return new ViewHolderTextFieldBinding((ConstraintLayout) rootView, textField, warningText);
    }
    // id still holds the failed lookup, for example R.id.text_field when the input itself is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
