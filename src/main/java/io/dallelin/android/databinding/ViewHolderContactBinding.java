/*
 * Binds a contact row layout: an avatar image and two text views, display name and mailbox, under
 * a root ConstraintLayout. Either inflate overload creates the tree and then calls bind. bind
 * resolves the three children in a fixed order and stops at the first one that is absent. It then
 * throws a NullPointerException carrying that child's resource name.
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

public final class ViewHolderContactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView displayName;

  /**
   * Tied to the ID mailbox. Like the other children, it is non-null whenever construction
   * succeeds.
   */
  @NonNull
  public final MaterialTextView mailbox;

  private ViewHolderContactBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull MaterialTextView displayName,
      @NonNull MaterialTextView mailbox) {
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
  public static ViewHolderContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params. The root is attached by addView below, and
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderContactBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // Lookups run in the order avatar, display_name, mailbox. If avatar exists but display_name
      // and mailbox do not, the message names display_name.
      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      // The ID uses an underscore while the field is camel case; the binding links the two.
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

      // The root is cast only after all three lookups succeed, so a wrong root type throws
      // ClassCastException rather than the missing-ID message.
      return new ViewHolderContactBinding((ConstraintLayout) rootView, avatar, displayName, mailbox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
