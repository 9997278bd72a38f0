/*
 * Binds the view_holder_pgp_public_key layout, exposing two ShapeableImageView icons, four
 * MaterialTextView fields for email address, expiry, key ID and key type, and the root
 * ConstraintLayout under two names. inflate builds the hierarchy and delegates to bind, which
 * looks up each child by ID in order and throws a NullPointerException naming the first missing
 * one. Unlike the other children, constraintLayout is not looked up, so it can never be reported
 * as missing.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderPgpPublicKeyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView checkMarkImage;

  /**
   * The same object as rootView, exposed publicly under this name; getRoot returns that same
   * instance.
   */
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

  private ViewHolderPgpPublicKeyBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView checkMarkImage, @NonNull ConstraintLayout constraintLayout,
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
  public static ViewHolderPgpPublicKeyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is returned detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPgpPublicKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, which runs only when attachToParent is true and then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_pgp_public_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPgpPublicKeyBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to report its resource name below.
    int id;
    // Lookups run checkMarkImage, emailAddress, expiry, keyId, keyType, moreImage; if expiry and
    // moreImage are both absent, id holds R.id.expiry at the break, so only expiry is reported.
    missingId: {
      id = R.id.checkMarkImage;
      ShapeableImageView checkMarkImage = ViewBindings.findChildViewById(rootView, id);
      if (checkMarkImage == null) {
        break missingId;
      }

      // Taken by casting the root instead of by a lookup; a root that is not a ConstraintLayout
      // throws ClassCastException here, after checkMarkImage has been found and before
      // emailAddress is checked.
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

      return new ViewHolderPgpPublicKeyBinding((ConstraintLayout) rootView, checkMarkImage,
          constraintLayout, emailAddress, expiry, keyId, keyType, moreImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
