/*
 * Exposes the fragment_personalize views as typed fields: two MaterialButtons and two
 * TextInputEditTexts beneath a ConstraintLayout root. inflate builds the tree and passes its root
 * to bind, which tries btnAdvanced, btnContinue, description and yourName in order. It throws for
 * the first absent view, so an instance exists only when all four were found.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import io.dallelin.android.R;

/**
 * Typed handles to btnAdvanced, btnContinue, description and yourName of fragment_personalize under
 * a ConstraintLayout root.
 */
public final class FragmentPersonalizeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnAdvanced;

  @NonNull
  public final MaterialButton btnContinue;

  /**
   * Like every public view field, final and non-null once bind returns.
   */
  @NonNull
  public final TextInputEditText description;

  @NonNull
  public final TextInputEditText yourName;

  private FragmentPersonalizeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnAdvanced, @NonNull MaterialButton btnContinue,
      @NonNull TextInputEditText description, @NonNull TextInputEditText yourName) {
    this.rootView = rootView;
    this.btnAdvanced = btnAdvanced;
    this.btnContinue = btnContinue;
    this.description = description;
    this.yourName = yourName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPersonalizeBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root; the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPersonalizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is forced to false so that inflate returns the inflated root; the real
    // attach decision is applied just below.
    View root = inflater.inflate(R.layout.fragment_personalize, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPersonalizeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: a layout with both buttons but no description breaks at the third check, leaving id
    // as R.id.description.
    missingId: {
      id = R.id.btnAdvanced;
      MaterialButton btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.description;
      TextInputEditText description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.yourName;
      TextInputEditText yourName = ViewBindings.findChildViewById(rootView, id);
      if (yourName == null) {
        break missingId;
      }

      // Constructed only here, after all four lookups returned non-null views.
      return new FragmentPersonalizeBinding((ConstraintLayout) rootView, btnAdvanced, btnContinue,
          description, yourName);
    }
    // Produces the readable "package:type/entry" name of id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
