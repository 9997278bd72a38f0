/*
 * Binds a contact row that adds a favourite button to the avatar, display name and mailbox of the
 * plain contact layout, all under a root ConstraintLayout. inflate builds the tree and delegates
 * to bind. bind searches for four required children in a fixed order. The first miss leaves the
 * labelled block, and its ID is turned into a resource name for the exception. Construction
 * happens only when all four are present.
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

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class ViewHolderContactFavouriteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView displayName;

  /**
   * A ShapeableImageView found by the ID favourite_button. Any click behaviour is attached outside
   * this class.
   */
  @NonNull
  public final ShapeableImageView favouriteButton;

  @NonNull
  public final MaterialTextView mailbox;

  private ViewHolderContactFavouriteBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull MaterialTextView displayName,
      @NonNull ShapeableImageView favouriteButton, @NonNull MaterialTextView mailbox) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.displayName = displayName;
    this.favouriteButton = favouriteButton;
    this.mailbox = mailbox;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderContactFavouriteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderContactFavouriteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent would reach addView on null. Callers pass a parent
    // whenever they ask for attachment.
    View root = inflater.inflate(R.layout.view_holder_contact_favourite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderContactFavouriteBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // The order is avatar, display_name, favourite_button, mailbox. If favourite_button and
      // mailbox are both missing, the exception names favourite_button.
      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.display_name;
      MaterialTextView displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }

      id = R.id.favourite_button;
      ShapeableImageView favouriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favouriteButton == null) {
        break missingId;
      }

      id = R.id.mailbox;
      MaterialTextView mailbox = ViewBindings.findChildViewById(rootView, id);
      if (mailbox == null) {
        break missingId;
      }

      // The cast runs last, after every lookup has succeeded.
      return new ViewHolderContactFavouriteBinding((ConstraintLayout) rootView, avatar, displayName,
          favouriteButton, mailbox);
    }
    // getResourceName returns a name such as "io.dallelin.android:id/favourite_button".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
