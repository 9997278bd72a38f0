/*
 * Binds a layout whose MaterialCardView root contains a MaterialSwitch. bind reuses the root card
 * as layoutCard and then requires the switchMaterial child. The inflate overloads create the
 * layout and pass it on to bind.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import io.dallelin.android.R;

public final class ViewHolderSignatureDefaultBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same object as rootView; bind assigns the root to both fields.
   */
  @NonNull
  public final MaterialCardView layoutCard;

  @NonNull
  public final MaterialSwitch switchMaterial;

  private ViewHolderSignatureDefaultBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView layoutCard, @NonNull MaterialSwitch switchMaterial) {
    this.rootView = rootView;
    this.layoutCard = layoutCard;
    this.switchMaterial = switchMaterial;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderSignatureDefaultBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the card is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSignatureDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens through addView, so true requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_signature_default, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSignatureDefaultBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast runs before the switch lookup, so a root that is not a MaterialCardView throws
      // ClassCastException even when the switch is present.
      MaterialCardView layoutCard = (MaterialCardView) rootView;

      // The only required child; if it is absent its id is recorded and the block is left, ending
      // in a NullPointerException carrying that id's resource name.
      MaterialSwitch switchMaterial = ViewBindings.findChildViewById(rootView, R.id.switchMaterial);
      if (switchMaterial == null) {
        id = R.id.switchMaterial;
        break missingId;
      }
      return new ViewHolderSignatureDefaultBinding((MaterialCardView) rootView, layoutCard,
          switchMaterial);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
