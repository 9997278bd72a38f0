/*
 * Binds a ConstraintLayout-rooted layout containing a text input layout and a CCTextInputEditText
 * field. bind requires text_field and then text_layout, stops at the first one missing, and reuses
 * the root as title. The inflate overloads create the view and pass it to bind.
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

public final class ViewHolderSignatureNameBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CCTextInputEditText textField;

  @NonNull
  public final TextInputLayout textLayout;

  /**
   * Not a separate child: bind sets it to the root layout, so title and getRoot return the same
   * view.
   */
  @NonNull
  public final ConstraintLayout title;

  private ViewHolderSignatureNameBinding(@NonNull ConstraintLayout rootView,
      @NonNull CCTextInputEditText textField, @NonNull TextInputLayout textLayout,
      @NonNull ConstraintLayout title) {
    this.rootView = rootView;
    this.textField = textField;
    this.textLayout = textLayout;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderSignatureNameBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the view is detached and has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSignatureNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attachToParent true requires a non-null parent
    // because addView is called on it.
    View root = inflater.inflate(R.layout.view_holder_signature_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSignatureNameBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first, so when both the field and its layout are missing the error names
      // text_field.
      CCTextInputEditText textField = ViewBindings.findChildViewById(rootView, R.id.text_field);
      if (textField == null) {
        id = R.id.text_field;
        break missingId;
      }
      TextInputLayout textLayout = ViewBindings.findChildViewById(rootView, R.id.text_layout);
      if (textLayout == null) {
        id = R.id.text_layout;
        break missingId;
      }
      // The cast happens only after both lookups succeed, so a missing child is reported before a
      // wrong root type.
      ConstraintLayout title = (ConstraintLayout) rootView;

      return new ViewHolderSignatureNameBinding((ConstraintLayout) rootView, textField, textLayout,
          title);
    }
    // The recorded id becomes its resource name, giving a readable message for whichever lookup
    // failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
