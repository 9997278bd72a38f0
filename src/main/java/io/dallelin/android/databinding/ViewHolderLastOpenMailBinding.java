/*
 * Wraps an inflated view_holder_last_open_mail tree in typed fields for its avatar and three text
 * views. Both inflate overloads pass the new root to bind, which resolves each child once and
 * reaches the constructor only when all four exist.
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

import com.google.android.material.textview.MaterialTextView;

import core.classes.views.RoundedImageView;
import io.dallelin.android.R;

/**
 * Typed handles to avatar, subject, timestamp and title of view_holder_last_open_mail under a
 * ConstraintLayout root.
 */
public final class ViewHolderLastOpenMailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView subject;

  @NonNull
  public final MaterialTextView timestamp;

  @NonNull
  public final MaterialTextView title;

  private ViewHolderLastOpenMailBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull MaterialTextView subject,
      @NonNull MaterialTextView timestamp, @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.subject = subject;
    this.timestamp = timestamp;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderLastOpenMailBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the XML root's layout_ attributes are ignored.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderLastOpenMailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes layout params here; addView does the attaching, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_last_open_mail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderLastOpenMailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups go avatar, subject, timestamp, title, with id set before each: a layout with avatar
    // and subject but no timestamp leaves the block with id equal to R.id.timestamp.
    missingId: {
      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.subject;
      MaterialTextView subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      id = R.id.timestamp;
      MaterialTextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root of another type with all four views present fails here with ClassCastException
      // instead of the missing-view message.
      return new ViewHolderLastOpenMailBinding((ConstraintLayout) rootView, avatar, subject,
          timestamp, title);
    }
    // getResourceName turns the numeric id into its full resource name, such as one ending in
    // id/timestamp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
