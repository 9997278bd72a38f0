/*
 * Inflates view_holder_account_switch and binds its ConstraintLayout root and the MaterialSwitch
 * accSwitch. inflate hands the new hierarchy to bind, which either returns a binding holding the
 * switch or throws NullPointerException naming acc_switch.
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

import com.google.android.material.materialswitch.MaterialSwitch;

import io.dallelin.android.R;

public final class ViewHolderAccountSwitchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialSwitch accSwitch;

  private ViewHolderAccountSwitchBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialSwitch accSwitch) {
    this.rootView = rootView;
    this.accSwitch = accSwitch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderAccountSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderAccountSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When non-null, parent only shapes the root's layout params here. Attaching is done by the
    // addView below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_holder_account_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderAccountSwitchBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id left set for the error message.
    int id;
    missingId: {
      id = R.id.acc_switch;
      // This is the only lookup in bind, so any break leaves id equal to R.id.acc_switch.
      MaterialSwitch accSwitch = ViewBindings.findChildViewById(rootView, id);
      if (accSwitch == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ConstraintLayout.
      return new ViewHolderAccountSwitchBinding((ConstraintLayout) rootView, accSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
