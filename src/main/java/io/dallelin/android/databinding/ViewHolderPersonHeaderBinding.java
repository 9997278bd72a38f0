/*
 * Binds the view_holder_person_header layout to typed fields: a CCRoundedImageViewWithStatus
 * avatar, bio, email and name text views, a nested header ConstraintLayout and a socialsParent
 * LinearLayout, all under a ConstraintLayout root. inflate builds the hierarchy and delegates to
 * bind, which can also wrap a root built elsewhere. bind finds each child by ID and throws a
 * NullPointerException naming the first one it cannot find, so it never returns a partly filled
 * binding.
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

import core.classes.views.CCRoundedImageViewWithStatus;

import io.dallelin.android.R;

public final class ViewHolderPersonHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CCRoundedImageViewWithStatus avatar;

  @NonNull
  public final TextView bio;

  @NonNull
  public final TextView email;

  /**
   * Separate from rootView: this layout is looked up by the header ID, while the root comes
   * straight from the bind argument.
   */
  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout socialsParent;

  private ViewHolderPersonHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull CCRoundedImageViewWithStatus avatar, @NonNull TextView bio, @NonNull TextView email,
      @NonNull ConstraintLayout header, @NonNull TextView name,
      @NonNull LinearLayout socialsParent) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bio = bio;
    this.email = email;
    this.header = header;
    this.name = name;
    this.socialsParent = socialsParent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderPersonHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and no container layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPersonHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params; adding the root to it happens below when
    // attachToParent is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.view_holder_person_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPersonHeaderBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to report its resource name below.
    int id;
    // Checks run avatar, bio, email, header, name, socials_parent; for example, a layout missing
    // both email and name reports email, because id was last set before the email lookup broke
    // out.
    missingId: {
      id = R.id.avatar;
      CCRoundedImageViewWithStatus avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.bio;
      TextView bio = ViewBindings.findChildViewById(rootView, id);
      if (bio == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.header;
      ConstraintLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.socials_parent;
      LinearLayout socialsParent = ViewBindings.findChildViewById(rootView, id);
      if (socialsParent == null) {
        break missingId;
      }

      return new ViewHolderPersonHeaderBinding((ConstraintLayout) rootView, avatar, bio, email,
          header, name, socialsParent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
