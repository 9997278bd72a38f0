/*
 * Wraps view_holder_purchase_header, whose ConstraintLayout root contains two ShapeableImageViews,
 * a CardView and two MaterialTextViews. The inflate overloads create the tree and pass it to bind.
 * bind finds each child by id, reuses the root as the layout field, and builds the instance. A
 * missing child aborts bind with an exception naming its id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * A view binding Binds for the widgets in the layout view_holder_purchase_header.xml
 */
public final class ViewHolderPurchaseHeaderBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView avatar;

  /**
   * Bound from the id card_view, which must be a CardView.
   */
  @NonNull
  public final CardView cardView;

  /**
   * The root view again, not a nested layout.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final ShapeableImageView openButton;

  @NonNull
  public final MaterialTextView subtitle;

  @NonNull
  public final MaterialTextView title;

  private ViewHolderPurchaseHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView avatar, @NonNull CardView cardView,
      @NonNull ConstraintLayout layout, @NonNull ShapeableImageView openButton,
      @NonNull MaterialTextView subtitle, @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.cardView = cardView;
    this.layout = layout;
    this.openButton = openButton;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderPurchaseHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPurchaseHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // root stays the inflated layout whatever attachToParent is, since the inflater never
    // attaches. With attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.view_holder_purchase_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPurchaseHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order: avatar, card_view, openButton, subtitle, title. The first one
    // that returns null ends the block with id still set to it.
    missingId: {
      id = R.id.avatar;
      ShapeableImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      // A cast with no null check; a root of another type fails here with a class cast error,
      // after avatar and card_view were found.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.openButton;
      ShapeableImageView openButton = ViewBindings.findChildViewById(rootView, id);
      if (openButton == null) {
        break missingId;
      }

      id = R.id.subtitle;
      MaterialTextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ViewHolderPurchaseHeaderBinding((ConstraintLayout) rootView, avatar, cardView,
          layout, openButton, subtitle, title);
    }
    // Example: if subtitle is absent but avatar, card_view and openButton exist, the break at the
    // subtitle check leaves id as R.id.subtitle. The message then ends with its
    // package:id/subtitle resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
