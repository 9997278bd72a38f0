/*
 * Binds the fragment_entry layout, exposing its ConstraintLayout root and the ImageView with the
 * id canaryIcon. bind builds the binding only after that ImageView is found under the root.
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

import io.dallelin.android.R;

public final class FragmentEntryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView canaryIcon;

  private FragmentEntryBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView canaryIcon) {
    this.rootView = rootView;
    this.canaryIcon = canaryIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from the XML are not applied, and the view is
    // left unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEntryBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup
    // and its id is reported in the exception.
    int id;
    missingId: {
      id = R.id.canaryIcon;
      // The search covers only the root's descendants, so a canaryIcon id set on the root view
      // itself would not be found and bind would throw.
      ImageView canaryIcon = ViewBindings.findChildViewById(rootView, id);
      if (canaryIcon == null) {
        break missingId;
      }

      return new FragmentEntryBinding((ConstraintLayout) rootView, canaryIcon);
    }
    // id still equals R.id.canaryIcon here, the only id this bind checks, so the message always
    // names canaryIcon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
