/*
 * Wraps view_holder_purchase_account_sign_in, a LinearLayout root holding a RelativeLayout, a
 * RoundedImageView, an ImageView and a TextView. inflate builds the tree and calls bind. bind
 * resolves each child by id in field order, casts the root for the layout field, and throws naming
 * the first id it could not find.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

/**
 * A view binding Binds for the widgets in the layout view_holder_purchase_account_sign_in.xml
 */
public final class ViewHolderPurchaseAccountSignInBinding implements ViewBinding {

  private final LinearLayout rootView;

  /**
   * Found by the id account, so that view must be a RelativeLayout.
   */
  @NonNull
  public final RelativeLayout account;

  @NonNull
  public final RoundedImageView avatar;

  /**
   * The root itself, so layout and getRoot return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ImageView leftArrow;

  @NonNull
  public final TextView mailbox;

  private ViewHolderPurchaseAccountSignInBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout account, @NonNull RoundedImageView avatar,
      @NonNull LinearLayout layout, @NonNull ImageView leftArrow, @NonNull TextView mailbox) {
    this.rootView = rootView;
    this.account = account;
    this.avatar = avatar;
    this.layout = layout;
    this.leftArrow = leftArrow;
    this.mailbox = mailbox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderPurchaseAccountSignInBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no container layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPurchaseAccountSignInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView below, not by the inflater, so the return value is
    // always the inflated layout. A true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_purchase_account_sign_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPurchaseAccountSignInBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup writes its id before searching, and breaking out leaves that id for the
    // exception after the block.
    missingId: {
      id = R.id.account;
      RelativeLayout account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      // This cast sits between the lookups but has no null check. It fails, with a class cast
      // error, only if the root is not a LinearLayout.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.leftArrow;
      ImageView leftArrow = ViewBindings.findChildViewById(rootView, id);
      if (leftArrow == null) {
        break missingId;
      }

      id = R.id.mailbox;
      TextView mailbox = ViewBindings.findChildViewById(rootView, id);
      if (mailbox == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as layout.
      return new ViewHolderPurchaseAccountSignInBinding((LinearLayout) rootView, account, avatar,
          layout, leftArrow, mailbox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
