/*
 * Binds a MaterialCardView-rooted layout with a button overlay container, an open button image and
 * a title text. bind looks up buttonOverlay, openButton and title in that order, and the first one
 * missing ends the block with its id reported in a NullPointerException. The inflate overloads
 * create the card and delegate to bind.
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

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderSnippetNameBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ConstraintLayout buttonOverlay;

  @NonNull
  public final ShapeableImageView openButton;

  @NonNull
  public final MaterialTextView title;

  private ViewHolderSnippetNameBinding(@NonNull MaterialCardView rootView,
      @NonNull ConstraintLayout buttonOverlay, @NonNull ShapeableImageView openButton,
      @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.buttonOverlay = buttonOverlay;
    this.openButton = openButton;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderSnippetNameBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent leaves the card detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSnippetNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; attachToParent true requires a non-null parent,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.view_holder_snippet_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSnippetNameBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, so if openButton and title are both missing the message names
    // only openButton.
    missingId: {
      ConstraintLayout buttonOverlay = ViewBindings.findChildViewById(rootView, R.id.buttonOverlay);
      if (buttonOverlay == null) {
        id = R.id.buttonOverlay;
        break missingId;
      }
      ShapeableImageView openButton = ViewBindings.findChildViewById(rootView, R.id.openButton);
      if (openButton == null) {
        id = R.id.openButton;
        break missingId;
      }
      MaterialTextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        id = R.id.title;
        break missingId;
      }
      // The root is cast to MaterialCardView only after all three lookups succeed, so missing
      // children are reported before a wrong root type.
      return new ViewHolderSnippetNameBinding((MaterialCardView) rootView, buttonOverlay,
          openButton, title);
    }
    // Turns the recorded id into its resource name so the error shows which required view was
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
