/*
 * Binds the fragment_add_existing_accounts layout. Its ConstraintLayout root contains a toolbar, a
 * FrameLayout named progressBarHolder, a second ConstraintLayout named existingAccountsParent, a
 * ListView and an ImageView. inflate creates the view tree and bind looks up those five views by
 * id. bind returns a binding only when every one is found; otherwise it throws with the name of
 * the first missing id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

public final class FragmentAddExistingAccountsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView existingAccounts;

  @NonNull
  public final ImageView existingAccountsImage;

  /**
   * A second ConstraintLayout, distinct from rootView; getRoot returns rootView, not this one.
   */
  @NonNull
  public final ConstraintLayout existingAccountsParent;

  @NonNull
  public final FrameLayout progressBarHolder;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentAddExistingAccountsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView existingAccounts, @NonNull ImageView existingAccountsImage,
      @NonNull ConstraintLayout existingAccountsParent,
      @NonNull FrameLayout progressBarHolder, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.existingAccounts = existingAccounts;
    this.existingAccountsImage = existingAccountsImage;
    this.existingAccountsParent = existingAccountsParent;
    this.progressBarHolder = progressBarHolder;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddExistingAccountsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with false and then calling addView still leaves the parent holding the view, but
   * bind receives the layout root rather than the parent.
   */
  @NonNull
  public static FragmentAddExistingAccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_add_existing_accounts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddExistingAccountsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The ids use underscores, such as existing_accounts_parent, while the fields are camelCase.
    // The order of the ids here decides which missing view gets reported.
    missingId: {
      id = R.id.existing_accounts;
      ListView existingAccounts = ViewBindings.findChildViewById(rootView, id);
      if (existingAccounts == null) {
        break missingId;
      }

      id = R.id.existing_accounts_image;
      ImageView existingAccountsImage = ViewBindings.findChildViewById(rootView, id);
      if (existingAccountsImage == null) {
        break missingId;
      }

      id = R.id.existing_accounts_parent;
      ConstraintLayout existingAccountsParent = ViewBindings.findChildViewById(rootView, id);
      if (existingAccountsParent == null) {
        break missingId;
      }

      id = R.id.progressBarHolder;
      FrameLayout progressBarHolder = ViewBindings.findChildViewById(rootView, id);
      if (progressBarHolder == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragmentAddExistingAccountsBinding((ConstraintLayout) rootView, existingAccounts,
          existingAccountsImage, existingAccountsParent, progressBarHolder, toolbar);
    }
    // The missing view is named by its resource name rather than its number, so the message ends
    // in something like id/existing_accounts_image. getResourceName throws its own exception if
    // the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
