/*
 * Wraps the layout view_holder_pgp_secret_key so callers reach its child views through typed final
 * fields. Each inflate overload builds the view tree and hands it to bind, which finds six
 * children by id, reuses the root as constraintLayout, and calls the private constructor. bind can
 * also wrap a tree that was inflated elsewhere.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * A view binding Binds for the widgets in the layout view_holder_pgp_secret_key.xml
 */
public final class ViewHolderPgpSecretKeyBinding implements ViewBinding {

  /**
   * Private and returned by getRoot; bind passes the same object in as constraintLayout.
   */
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView checkMarkImage;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final MaterialTextView emailAddress;

  @NonNull
  public final MaterialTextView expiry;

  @NonNull
  public final MaterialTextView keyId;

  @NonNull
  public final MaterialTextView keyType;

  @NonNull
  public final ShapeableImageView moreImage;

  /**
   * Reached only from bind, after every lookup has returned a non-null view.
   */
  private ViewHolderPgpSecretKeyBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView checkMarkImage, @NonNull ConstraintLayout constraintLayout,
      @NonNull MaterialTextView emailAddress, @NonNull MaterialTextView expiry,
      @NonNull MaterialTextView keyId, @NonNull MaterialTextView keyType,
      @NonNull ShapeableImageView moreImage) {
    this.rootView = rootView;
    this.checkMarkImage = checkMarkImage;
    this.constraintLayout = constraintLayout;
    this.emailAddress = emailAddress;
    this.expiry = expiry;
    this.keyId = keyId;
    this.keyType = keyType;
    this.moreImage = moreImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderPgpSecretKeyBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPgpSecretKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so root is always the inflated layout and not the
    // parent. A non-null parent still supplies layout params. With attachToParent true, parent
    // must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.view_holder_pgp_secret_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPgpSecretKeyBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id before searching, so a break leaves id naming the view that was not
    // found. Lookups run in field order, so the first missing view is the one reported.
    missingId: {
      id = R.id.checkMarkImage;
      ImageView checkMarkImage = ViewBindings.findChildViewById(rootView, id);
      if (checkMarkImage == null) {
        break missingId;
      }

      // The root is cast, not searched for, so it cannot take the missing-id path. A root of
      // another type fails here with a class cast error.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.emailAddress;
      MaterialTextView emailAddress = ViewBindings.findChildViewById(rootView, id);
      if (emailAddress == null) {
        break missingId;
      }

      id = R.id.expiry;
      MaterialTextView expiry = ViewBindings.findChildViewById(rootView, id);
      if (expiry == null) {
        break missingId;
      }

      id = R.id.keyId;
      MaterialTextView keyId = ViewBindings.findChildViewById(rootView, id);
      if (keyId == null) {
        break missingId;
      }

      id = R.id.keyType;
      MaterialTextView keyType = ViewBindings.findChildViewById(rootView, id);
      if (keyType == null) {
        break missingId;
      }

      id = R.id.moreImage;
      ShapeableImageView moreImage = ViewBindings.findChildViewById(rootView, id);
      if (moreImage == null) {
        break missingId;
      }

      return new ViewHolderPgpSecretKeyBinding((ConstraintLayout) rootView, checkMarkImage,
          constraintLayout, emailAddress, expiry, keyId, keyType, moreImage);
    }
    // Example: if only keyId is absent, id still holds R.id.keyId, and the message ends with its
    // resource name in package:id/keyId form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
