/*
 * Wraps one inflated view_holder_invite_friend tree in typed final fields for its avatar, texts,
 * invite button and progress bar. Both inflate overloads inflate the layout and pass the root to
 * bind, which resolves each child once. The constructor runs only when all five are found, so
 * every field is non-null.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import core.classes.views.RoundedImageView;
import io.dallelin.android.R;

/**
 * Typed handles to avatar, displayName, inviteButton, mailbox and progress of
 * view_holder_invite_friend under a ConstraintLayout root.
 */
public final class ViewHolderInviteFriendBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView displayName;

  @NonNull
  public final MaterialButton inviteButton;

  @NonNull
  public final MaterialTextView mailbox;

  @NonNull
  public final ProgressBar progress;

  private ViewHolderInviteFriendBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull MaterialTextView displayName,
      @NonNull MaterialButton inviteButton, @NonNull MaterialTextView mailbox,
      @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.displayName = displayName;
    this.inviteButton = inviteButton;
    this.mailbox = mailbox;
    this.progress = progress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderInviteFriendBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: layout_ attributes on the XML root are dropped, since there is no container type
    // to build params for.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderInviteFriendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the layout params here; attaching is done by addView below, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_invite_friend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderInviteFriendBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run avatar, displayName, inviteButton, mailbox, progress, each after setting id; a
    // layout missing only progress passes four checks and leaves with id equal to R.id.progress.
    missingId: {
      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.displayName;
      MaterialTextView displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }

      id = R.id.inviteButton;
      MaterialButton inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.mailbox;
      MaterialTextView mailbox = ViewBindings.findChildViewById(rootView, id);
      if (mailbox == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The cast comes only after all five lookups, so a root of the wrong type that holds every
      // view fails with ClassCastException rather than the missing-view message.
      return new ViewHolderInviteFriendBinding((ConstraintLayout) rootView, avatar, displayName,
          inviteButton, mailbox, progress);
    }
    // getResourceName maps the numeric id back to its full resource name for the message, such as
    // one ending in id/progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
