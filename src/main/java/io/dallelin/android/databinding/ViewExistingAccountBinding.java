/*
 * Inflates view_existing_account and binds its ConstraintLayout root plus an account LinearLayout,
 * an avatar RoundedImageView and a username TextView. bind checks the three ids in turn and stops
 * at the first absent one with a NullPointerException that names it, so a returned instance never
 * holds a null field.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class ViewExistingAccountBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout account;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final TextView username;

  private ViewExistingAccountBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout account, @NonNull RoundedImageView avatar,
      @NonNull TextView username) {
    this.rootView = rootView;
    this.account = account;
    this.avatar = avatar;
    this.username = username;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewExistingAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewExistingAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here supplies layout params for it, while false defers attachment to the
    // addView call. With attachToParent true and parent null, that call throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.view_existing_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewExistingAccountBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id left set for the error message.
    int id;
    missingId: {
      id = R.id.account;
      // The account LinearLayout is a child looked up by id, distinct from the ConstraintLayout
      // root.
      LinearLayout account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the view handed to bind is not a
      // ConstraintLayout.
      return new ViewExistingAccountBinding((ConstraintLayout) rootView, account, avatar,
          username);
    }
    // Reached only by a break, with id still holding the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
