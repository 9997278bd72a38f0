/*
 * Inflates view_contact and gives typed access to its ConstraintLayout root, an avatar
 * RoundedImageView, and the two MaterialTextView fields displayName and mailbox. The public final
 * fields are assigned once in the private constructor, which bind calls only after all three
 * lookups succeed. getRoot returns the same root object that was passed to bind.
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

public final class ViewContactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView displayName;

  @NonNull
  public final MaterialTextView mailbox;

  private ViewContactBinding(@NonNull ConstraintLayout rootView, @NonNull RoundedImageView avatar,
      @NonNull MaterialTextView displayName, @NonNull MaterialTextView mailbox) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.displayName = displayName;
    this.mailbox = mailbox;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so any attaching is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_contact, parent, false);
    // Requires a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewContactBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id left set for the error message.
    int id;
    // The three lookups run in the order avatar, display_name, mailbox. For a layout lacking both
    // display_name and mailbox, id still holds R.id.display_name when the break fires, so that
    // name appears in the message.
    missingId: {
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

      id = R.id.mailbox;
      MaterialTextView mailbox = ViewBindings.findChildViewById(rootView, id);
      if (mailbox == null) {
        break missingId;
      }

      // Reached only when all three lookups returned non-null views.
      return new ViewContactBinding((ConstraintLayout) rootView, avatar, displayName, mailbox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
