/*
 * Binds a response layout with a ConstraintLayout root and twelve child views: layouts, text
 * views, image views, a RecyclerView and a CCSelectableTextView. Both inflate overloads inflate
 * the layout and end in bind, the only caller of the private constructor. bind looks the children
 * up by ID in a fixed order and builds the binding only when all twelve are present. The first
 * absent one ends the lookups, and its ID is reported in a NullPointerException. Every field is
 * final, so a binding keeps pointing at the views it was built with.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import core.classes.views.CCSelectableTextView;

import io.dallelin.android.R;

public final class ViewHolderResponseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout animation;

  @NonNull
  public final MaterialTextView context;

  @NonNull
  public final ShapeableImageView dropdown;

  @NonNull
  public final ConstraintLayout feedback;

  /**
   * Found by ID under the root, so it is a separate view from the rootView returned by getRoot.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final CCSelectableTextView res;

  @NonNull
  public final LinearLayout resLayout;

  @NonNull
  public final LinearLayout showMails;

  @NonNull
  public final MaterialTextView showMailsText;

  @NonNull
  public final ShapeableImageView thumbDown;

  @NonNull
  public final ShapeableImageView thumbUp;

  /**
   * Private, reached only from bind after all twelve lookups have returned non-null views.
   */
  private ViewHolderResponseBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout animation, @NonNull MaterialTextView context,
      @NonNull ShapeableImageView dropdown, @NonNull ConstraintLayout feedback,
      @NonNull ConstraintLayout layout, @NonNull RecyclerView recyclerView,
      @NonNull CCSelectableTextView res, @NonNull LinearLayout resLayout,
      @NonNull LinearLayout showMails, @NonNull MaterialTextView showMailsText,
      @NonNull ShapeableImageView thumbDown, @NonNull ShapeableImageView thumbUp) {
    this.rootView = rootView;
    this.animation = animation;
    this.context = context;
    this.dropdown = dropdown;
    this.feedback = feedback;
    this.layout = layout;
    this.recyclerView = recyclerView;
    this.res = res;
    this.resLayout = resLayout;
    this.showMails = showMails;
    this.showMailsText = showMailsText;
    this.thumbDown = thumbDown;
    this.thumbUp = thumbUp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderResponseBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderResponseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent without attaching, so the parent shapes layout params but the
    // tree is only added below.
    View root = inflater.inflate(R.layout.view_holder_response, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderResponseBinding bind(@NonNull View rootView) {
    // Breaks out of the labeled block with the ID of the first missing view.
    int id;
    missingId: {
      // Lookups run in field order; if animation and res were both absent, the message would name
      // animation, because it is checked first.
      id = R.id.animation;
      LinearLayout animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      id = R.id.context;
      MaterialTextView context = ViewBindings.findChildViewById(rootView, id);
      if (context == null) {
        break missingId;
      }

      id = R.id.dropdown;
      ShapeableImageView dropdown = ViewBindings.findChildViewById(rootView, id);
      if (dropdown == null) {
        break missingId;
      }

      id = R.id.feedback;
      ConstraintLayout feedback = ViewBindings.findChildViewById(rootView, id);
      if (feedback == null) {
        break missingId;
      }

      id = R.id.layout;
      ConstraintLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The generic lookup is cast to CCSelectableTextView at this assignment, so a view of
      // another type with this ID throws ClassCastException.
      id = R.id.res;
      CCSelectableTextView res = ViewBindings.findChildViewById(rootView, id);
      if (res == null) {
        break missingId;
      }

      id = R.id.res_layout;
      LinearLayout resLayout = ViewBindings.findChildViewById(rootView, id);
      if (resLayout == null) {
        break missingId;
      }

      id = R.id.show_mails;
      LinearLayout showMails = ViewBindings.findChildViewById(rootView, id);
      if (showMails == null) {
        break missingId;
      }

      id = R.id.show_mails_text;
      MaterialTextView showMailsText = ViewBindings.findChildViewById(rootView, id);
      if (showMailsText == null) {
        break missingId;
      }

      id = R.id.thumb_down;
      ShapeableImageView thumbDown = ViewBindings.findChildViewById(rootView, id);
      if (thumbDown == null) {
        break missingId;
      }

      id = R.id.thumb_up;
      ShapeableImageView thumbUp = ViewBindings.findChildViewById(rootView, id);
      if (thumbUp == null) {
        break missingId;
      }

      // The root cast is unchecked, so a layout whose root is not a ConstraintLayout throws
      // ClassCastException here instead of the missing-view message.
      return new ViewHolderResponseBinding((ConstraintLayout) rootView, animation, context,
          dropdown, feedback, layout, recyclerView, res, resLayout, showMails, showMailsText,
          thumbDown, thumbUp);
    }
    // getResourceName maps the numeric id back to a readable resource name for the message, such
    // as the thumb_up entry when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
