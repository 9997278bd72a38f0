/*
 * Inflates view_holder_account_icloud_warning and binds its ConstraintLayout root with a
 * MaterialButton, an ImageView and a MaterialTextView, using the ids btn_iCloud, icloud and
 * icoud_warning. Inflation goes through bind, which looks for each id in order and builds the
 * binding only when all three views exist.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderAccountIcloudWarningBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnICloud;

  @NonNull
  public final ImageView icloud;

  @NonNull
  public final MaterialTextView icoudWarning;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private ViewHolderAccountIcloudWarningBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnICloud, @NonNull ImageView icloud,
      @NonNull MaterialTextView icoudWarning) {
    this.rootView = rootView;
    this.btnICloud = btnICloud;
    this.icloud = icloud;
    this.icoudWarning = icoudWarning;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderAccountIcloudWarningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderAccountIcloudWarningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so parent is used only for layout params. parent
    // must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_account_icloud_warning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderAccountIcloudWarningBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id left set for the error message.
    int id;
    missingId: {
      // Order matters for the error: with btn_iCloud and icoud_warning both missing, id is still
      // R.id.btn_iCloud at the break, and the message names it.
      id = R.id.btn_iCloud;
      MaterialButton btnICloud = ViewBindings.findChildViewById(rootView, id);
      if (btnICloud == null) {
        break missingId;
      }

      id = R.id.icloud;
      ImageView icloud = ViewBindings.findChildViewById(rootView, id);
      if (icloud == null) {
        break missingId;
      }

      id = R.id.icoud_warning;
      MaterialTextView icoudWarning = ViewBindings.findChildViewById(rootView, id);
      if (icoudWarning == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless the layout root is a ConstraintLayout.
      return new ViewHolderAccountIcloudWarningBinding((ConstraintLayout) rootView, btnICloud,
          icloud, icoudWarning);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
