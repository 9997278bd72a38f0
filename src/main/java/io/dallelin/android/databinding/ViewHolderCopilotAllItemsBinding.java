/*
 * Binds a layout with an avatar image and a name text under a root ConstraintLayout. The fields
 * are filled once by bind and never change. inflate creates the tree from the layout resource and
 * calls bind. bind throws a NullPointerException with the resource name of the first child it
 * cannot find.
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

public final class ViewHolderCopilotAllItemsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialTextView name;

  private ViewHolderCopilotAllItemsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull MaterialTextView name) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.name = name;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotAllItemsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment. The caller adds the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotAllItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root's layout_ attributes take effect.
    // addView below then attaches it when requested, which requires a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_copilot_all_items, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotAllItemsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // avatar is checked before name. A layout missing both reports avatar.
      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.name;
      MaterialTextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with ClassCastException, even though both
      // children were found.
      return new ViewHolderCopilotAllItemsBinding((ConstraintLayout) rootView, avatar, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
