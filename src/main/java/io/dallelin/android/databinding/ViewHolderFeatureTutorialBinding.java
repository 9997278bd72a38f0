/*
 * Wraps the feature tutorial item layout so callers reach its views through typed fields instead
 * of repeated id lookups. inflate builds the tree from R.layout.view_holder_feature_tutorial and
 * passes its root to bind. bind finds five required children by id and stores them, with the root,
 * in a holder whose fields are all final. The constructor is private, so bind is the only way to
 * get an instance, whether the tree is freshly inflated or already exists. A tree that lacks any
 * of the five ids makes bind throw rather than return a partial holder.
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

public final class ViewHolderFeatureTutorialBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView avatar;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ShapeableImageView openButton;

  @NonNull
  public final MaterialTextView subtitle;

  @NonNull
  public final MaterialTextView title;

  private ViewHolderFeatureTutorialBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView avatar, @NonNull CardView cardView,
      @NonNull ShapeableImageView openButton, @NonNull MaterialTextView subtitle,
      @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.cardView = cardView;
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
  public static ViewHolderFeatureTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFeatureTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater take layout params from parent
    // without adding the view. The explicit addView then attaches it only on request, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_feature_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFeatureTutorialBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.avatar;
      // findChildViewById returns null when no view under rootView has this id, and that null is
      // what triggers the break.
      ShapeableImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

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

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here, after all five children were found.
      return new ViewHolderFeatureTutorialBinding((ConstraintLayout) rootView, avatar, cardView,
          openButton, subtitle, title);
    }
    // This is reached only through a break, and id is always assigned just before each break. If
    // both avatar and title are missing, the message names avatar because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
