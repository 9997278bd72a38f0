/*
 * Binds the fragment_biometric_auth layout to a holder for its single unlock button. inflate
 * builds the tree and passes the root to bind, which finds the button or throws with its resource
 * name.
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

import io.dallelin.android.R;

public final class FragmentBiometricAuthBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton unlockButton;

  private FragmentBiometricAuthBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton unlockButton) {
    this.rootView = rootView;
    this.unlockButton = unlockButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBiometricAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and no parent layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBiometricAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_biometric_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBiometricAuthBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.unlock_button;
      // Only the views below rootView are searched, so a root carrying this id would not match.
      MaterialButton unlockButton = ViewBindings.findChildViewById(rootView, id);
      if (unlockButton == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; any other root type throws ClassCastException.
      return new FragmentBiometricAuthBinding((ConstraintLayout) rootView, unlockButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // With one view, the message can only name unlock_button, as something like
    // package:id/unlock_button.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
