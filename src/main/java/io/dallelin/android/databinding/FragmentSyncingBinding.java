/*
 * Binds fragment_syncing to an object holding its ConstraintLayout root, two text views and an
 * image view. inflate hands the new tree to bind, which builds the object only after all three
 * children resolve; each field is final and never null afterwards.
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

/**
 * Typed handles to WelcomeText, syncStatus and syncingImage of fragment_syncing under a
 * ConstraintLayout root.
 */
public final class FragmentSyncingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView WelcomeText;

  @NonNull
  public final MaterialTextView syncStatus;

  @NonNull
  public final ImageView syncingImage;

  private FragmentSyncingBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView WelcomeText, @NonNull MaterialTextView syncStatus,
      @NonNull ImageView syncingImage) {
    this.rootView = rootView;
    this.WelcomeText = WelcomeText;
    this.syncStatus = syncStatus;
    this.syncingImage = syncingImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Creates the tree detached: there is no parent, so there are no parent-derived layout params.
   */
  @NonNull
  public static FragmentSyncingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to the inflater keeps attachment under this method's control, so the tree is
   * bound the same way whether it is attached or not.
   */
  @NonNull
  public static FragmentSyncingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_syncing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks WelcomeText, syncStatus and syncingImage in that order. If both syncStatus and
   * syncingImage are missing, the break after syncStatus leaves id as R.id.syncStatus, so only
   * that name is reported.
   */
  @NonNull
  public static FragmentSyncingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.WelcomeText;
      MaterialTextView WelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (WelcomeText == null) {
        break missingId;
      }

      id = R.id.syncStatus;
      MaterialTextView syncStatus = ViewBindings.findChildViewById(rootView, id);
      if (syncStatus == null) {
        break missingId;
      }

      id = R.id.syncingImage;
      ImageView syncingImage = ViewBindings.findChildViewById(rootView, id);
      if (syncingImage == null) {
        break missingId;
      }

      return new FragmentSyncingBinding((ConstraintLayout) rootView, WelcomeText, syncStatus,
          syncingImage);
    }
    // Reachable only by a break; id then holds the first missing view's id, which getResourceName
    // turns into its package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
