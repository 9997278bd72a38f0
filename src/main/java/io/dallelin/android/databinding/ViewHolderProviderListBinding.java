/*
 * Wraps view_holder_provider_list, giving typed access to a LinearLayout, an ImageView and a
 * MaterialTextView found under a ConstraintLayout root. inflate builds the tree and delegates to
 * bind. bind resolves each child by its id, throws if one is missing, and otherwise calls the
 * private constructor.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * A view binding Binds for the widgets in the layout view_holder_provider_list.xml
 */
public final class ViewHolderProviderListBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  /**
   * Bound from the id card_view, so the view with that id must be a LinearLayout.
   */
  @NonNull
  public final LinearLayout cardView;

  @NonNull
  public final ImageView providerImage;

  @NonNull
  public final MaterialTextView providerListText;

  private ViewHolderProviderListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout cardView, @NonNull ImageView providerImage,
      @NonNull MaterialTextView providerListText) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.providerImage = providerImage;
    this.providerListText = providerListText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderProviderListBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderProviderListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // root is the inflated layout, not parent, because the inflater is never asked to attach.
    // addView below attaches when requested and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_provider_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderProviderListBinding bind(@NonNull View rootView) {
    int id;
    // Searches use the layout ids card_view, provider_image and provider_list_text in that order.
    // Each search sets id first so the failure path below reports the right one.
    missingId: {
      id = R.id.card_view;
      LinearLayout cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.provider_image;
      ImageView providerImage = ViewBindings.findChildViewById(rootView, id);
      if (providerImage == null) {
        break missingId;
      }

      id = R.id.provider_list_text;
      MaterialTextView providerListText = ViewBindings.findChildViewById(rootView, id);
      if (providerListText == null) {
        break missingId;
      }

      // All three children were found by this point. The root is cast to ConstraintLayout, so a
      // root of another type fails with a class cast error.
      return new ViewHolderProviderListBinding((ConstraintLayout) rootView, cardView, providerImage,
          providerListText);
    }
    // Example: if provider_image is absent, id still holds R.id.provider_image, and the message
    // ends with its resource name in package:id/provider_image form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
