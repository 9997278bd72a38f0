/*
 * Wraps the feature tutorial card layout, which adds a button and a maybe_later text to the
 * tutorial item's views. inflate creates the tree from R.layout.view_holder_feature_tutorial_card
 * and hands its root to bind. bind looks up six required children by id, checking them in a fixed
 * order. It then stores them with the root in a holder whose fields are final and set once by the
 * private constructor. bind can also be called directly on an existing tree, and it throws
 * NullPointerException naming the first absent id instead of building a holder with null fields.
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

public final class ViewHolderFeatureTutorialCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView avatar;

  @NonNull
  public final MaterialTextView button;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final MaterialTextView maybeLater;

  @NonNull
  public final MaterialTextView subtitle;

  @NonNull
  public final MaterialTextView title;

  private ViewHolderFeatureTutorialCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView avatar, @NonNull MaterialTextView button,
      @NonNull CardView cardView, @NonNull MaterialTextView maybeLater,
      @NonNull MaterialTextView subtitle, @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.button = button;
    this.cardView = cardView;
    this.maybeLater = maybeLater;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFeatureTutorialCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFeatureTutorialCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params, since attach is false. Adding
    // the view happens separately below, and only when attachToParent is true, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_holder_feature_tutorial_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFeatureTutorialCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.avatar;
      ShapeableImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.button;
      // button is a MaterialTextView, so it is found and typed as text, not as a Button widget.
      MaterialTextView button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.maybe_later;
      MaterialTextView maybeLater = ViewBindings.findChildViewById(rootView, id);
      if (maybeLater == null) {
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

      // Casting rootView requires a ConstraintLayout root; a different root type throws
      // ClassCastException even though every child lookup succeeded.
      return new ViewHolderFeatureTutorialCardBinding((ConstraintLayout) rootView, avatar, button,
          cardView, maybeLater, subtitle, title);
    }
    // id holds the value set just before the break that got here. Checks run avatar, button,
    // card_view, maybe_later, subtitle, title, so a tree missing both button and title reports
    // button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
