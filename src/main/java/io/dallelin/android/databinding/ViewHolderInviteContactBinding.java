/*
 * Wraps one inflated view_holder_invite_contact tree in typed final fields, so callers never look
 * children up by id again. Both inflate overloads inflate the layout and pass its root to bind.
 * bind resolves every child once and throws if any is absent, so a binding object always holds all
 * five views.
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

/**
 * Typed handles to avatar, button, displayName, layout and mailbox of view_holder_invite_contact
 * under a ConstraintLayout root.
 */
public final class ViewHolderInviteContactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final ShapeableImageView button;

  @NonNull
  public final MaterialTextView displayName;

  /**
   * Same object as rootView: bind casts the root itself into this field instead of searching for a
   * child.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final MaterialTextView mailbox;

  private ViewHolderInviteContactBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull ShapeableImageView button,
      @NonNull MaterialTextView displayName, @NonNull ConstraintLayout layout,
      @NonNull MaterialTextView mailbox) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.button = button;
    this.displayName = displayName;
    this.layout = layout;
    this.mailbox = mailbox;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderInviteContactBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the XML root are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderInviteContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only so layout params fit its type; attaching happens below, and passing
    // true for attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_invite_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderInviteContactBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run avatar, button, displayName, mailbox, and id is set before each one: if only
    // displayName is absent, the block is left with id equal to R.id.displayName, which names that
    // view in the exception.
    missingId: {
      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.button;
      ShapeableImageView button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.displayName;
      MaterialTextView displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with ClassCastException, after the first
      // three lookups succeed.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.mailbox;
      MaterialTextView mailbox = ViewBindings.findChildViewById(rootView, id);
      if (mailbox == null) {
        break missingId;
      }

      return new ViewHolderInviteContactBinding((ConstraintLayout) rootView, avatar, button,
          displayName, layout, mailbox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
