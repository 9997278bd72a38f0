/*
 * Wraps the view_holder_move_menu layout: bind finds a MaterialTextView for the folder name and an
 * ImageView under a ConstraintLayout root, and inflate creates the views first and then calls
 * bind.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderMoveMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView folderName;

  @NonNull
  public final ImageView img;

  private ViewHolderMoveMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView folderName, @NonNull ImageView img) {
    this.rootView = rootView;
    this.folderName = folderName;
    this.img = img;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderMoveMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderMoveMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here so the view is added at most once, by the addView call below, and only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_move_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderMoveMenuBinding bind(@NonNull View rootView) {
    // Records the id of the first missing child view so it can be reported by name.
    int id;
    // folderName is searched before img; the first null sets id and jumps past the return to the
    // throw.
    missingId: {
      MaterialTextView folderName = ViewBindings.findChildViewById(rootView, R.id.folderName);
      if (folderName == null) {
        id = R.id.folderName;
        break missingId;
      }
      ImageView img = ViewBindings.findChildViewById(rootView, R.id.img);
      if (img == null) {
        id = R.id.img;
        break missingId;
      }
      // Reached only when both lookups found views; a root other than ConstraintLayout fails this
      // cast with ClassCastException.
      return new ViewHolderMoveMenuBinding((ConstraintLayout) rootView, folderName, img);
    }
    // Turns the numeric id into its resource name in package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
