/*
 * Binds a CardView-rooted layout with an icon, its container, an inner layout, an open button and
 * a text view. bind looks the five child views up in a fixed order, stops at the first one that is
 * absent and reports only that id in a NullPointerException. msgCard needs no lookup because it is
 * the root card itself. The inflate overloads inflate the layout and then delegate to bind.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderSendLaterBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ShapeableImageView icon;

  @NonNull
  public final ConstraintLayout iconView;

  @NonNull
  public final ConstraintLayout layout;

  /**
   * Not a child view: bind assigns the root card here, so msgCard and getRoot return the same
   * object.
   */
  @NonNull
  public final CardView msgCard;

  @NonNull
  public final MaterialTextView openButton;

  @NonNull
  public final TextView textView;

  private ViewHolderSendLaterBinding(@NonNull CardView rootView, @NonNull ShapeableImageView icon,
      @NonNull ConstraintLayout iconView, @NonNull ConstraintLayout layout,
      @NonNull CardView msgCard, @NonNull MaterialTextView openButton,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.icon = icon;
    this.iconView = iconView;
    this.layout = layout;
    this.msgCard = msgCard;
    this.openButton = openButton;
    this.textView = textView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderSendLaterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent leaves the card detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSendLaterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is done by addView below, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_send_later, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSendLaterBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order decides the error: if both icon and text_view are missing, only icon is
    // reported, because the first failed check breaks out of the block.
    missingId: {
      ShapeableImageView icon = ViewBindings.findChildViewById(rootView, R.id.icon);
      if (icon == null) {
        id = R.id.icon;
        break missingId;
      }
      ConstraintLayout iconView = ViewBindings.findChildViewById(rootView, R.id.icon_view);
      if (iconView == null) {
        id = R.id.icon_view;
        break missingId;
      }
      ConstraintLayout layout = ViewBindings.findChildViewById(rootView, R.id.layout);
      if (layout == null) {
        id = R.id.layout;
        break missingId;
      }
      // msgCard is rootView itself; a root that is not a CardView throws ClassCastException here,
      // after the first three lookups and before openButton and text_view are checked.
      CardView msgCard = (CardView) rootView;

      MaterialTextView openButton = ViewBindings.findChildViewById(rootView, R.id.openButton);
      if (openButton == null) {
        id = R.id.openButton;
        break missingId;
      }
      TextView textView = ViewBindings.findChildViewById(rootView, R.id.text_view);
      if (textView == null) {
        id = R.id.text_view;
        break missingId;
      }
      return new ViewHolderSendLaterBinding((CardView) rootView, icon, iconView, layout, msgCard,
          openButton, textView);
    }
    // Resolves the recorded id to its resource name so the message identifies the missing view
    // readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
