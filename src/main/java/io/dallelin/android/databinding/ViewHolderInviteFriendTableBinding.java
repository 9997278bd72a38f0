/*
 * Wraps an inflated view_holder_invite_friend_table tree, exposing its root and its single invite
 * button. inflate hands the new root to bind, which looks the button up once and throws if it is
 * absent.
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

/**
 * Typed handles to btnInvite of view_holder_invite_friend_table under a ConstraintLayout root.
 */
public final class ViewHolderInviteFriendTableBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnInvite;

  private ViewHolderInviteFriendTableBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnInvite) {
    this.rootView = rootView;
    this.btnInvite = btnInvite;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderInviteFriendTableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderInviteFriendTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params; attaching happens in the next step and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_invite_friend_table, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderInviteFriendTableBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // With one lookup, the block is left only when btnInvite is absent, and id then already holds
    // R.id.btnInvite for the message.
    missingId: {
      id = R.id.btnInvite;
      MaterialButton btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with ClassCastException once the
      // button is found.
      return new ViewHolderInviteFriendTableBinding((ConstraintLayout) rootView, btnInvite);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
