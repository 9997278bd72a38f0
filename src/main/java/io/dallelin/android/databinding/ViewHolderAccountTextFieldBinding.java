/*
 * Inflates view_holder_account_text_field and binds its ConstraintLayout root, a
 * CCTextInputEditText and a TextInputLayout. Unlike the other children, rootLayout is not looked
 * up: bind casts the root view itself, so rootLayout and getRoot() return the same object. bind
 * then checks text_field and text_layout in that order and constructs the binding only when both
 * are present.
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

import com.google.android.material.textfield.TextInputLayout;

import io.dallelin.android.R;
import io.dallelin.android.views.CCTextInputEditText;

public final class ViewHolderAccountTextFieldBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the root itself, so changes made through it affect the view getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final CCTextInputEditText textField;

  @NonNull
  public final TextInputLayout textLayout;

  private ViewHolderAccountTextFieldBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout rootLayout, @NonNull CCTextInputEditText textField,
      @NonNull TextInputLayout textLayout) {
    this.rootView = rootView;
    this.rootLayout = rootLayout;
    this.textField = textField;
    this.textLayout = textLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderAccountTextFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderAccountTextFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching; parent only supplies layout params and must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_account_text_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderAccountTextFieldBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id left set for the error message.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException before either id is checked.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.text_field;
      CCTextInputEditText textField = ViewBindings.findChildViewById(rootView, id);
      if (textField == null) {
        break missingId;
      }

      id = R.id.text_layout;
      // If text_field was found but this view is missing, id now holds R.id.text_layout, and that
      // name goes into the exception.
      TextInputLayout textLayout = ViewBindings.findChildViewById(rootView, id);
      if (textLayout == null) {
        break missingId;
      }

      return new ViewHolderAccountTextFieldBinding((ConstraintLayout) rootView, rootLayout,
          textField, textLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
