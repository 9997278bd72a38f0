/*
 * Gives typed access to the summary card's views, such as its icon, summary text, progress bar and
 * rating buttons. inflate builds the tree from the layout resource, attaches it by hand when
 * asked, and calls bind. bind resolves ten children by id below the root in a fixed order and
 * wraps them with the root. layout is the root itself, so layout and getRoot share one
 * ConstraintLayout.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

import io.dallelin.android.R;

public final class ViewHolderCopilotSummaryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView icon;

  @NonNull
  public final ConstraintLayout iconView;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final ShapeableImageView openButton;

  @NonNull
  public final ProgressBar progressbar;

  @NonNull
  public final TextView summaryView;

  @NonNull
  public final ConstraintLayout summaryViewBox;

  @NonNull
  public final TextView summaryViewTemp;

  @NonNull
  public final TextView textView;

  @NonNull
  public final ShapeableImageView thumbDown;

  @NonNull
  public final ShapeableImageView thumbUp;

  private ViewHolderCopilotSummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView icon, @NonNull ConstraintLayout iconView,
      @NonNull ConstraintLayout layout, @NonNull ShapeableImageView openButton,
      @NonNull ProgressBar progressbar, @NonNull TextView summaryView,
      @NonNull ConstraintLayout summaryViewBox, @NonNull TextView summaryViewTemp,
      @NonNull TextView textView, @NonNull ShapeableImageView thumbDown,
      @NonNull ShapeableImageView thumbUp) {
    this.rootView = rootView;
    this.icon = icon;
    this.iconView = iconView;
    this.layout = layout;
    this.openButton = openButton;
    this.progressbar = progressbar;
    this.summaryView = summaryView;
    this.summaryViewBox = summaryViewBox;
    this.summaryViewTemp = summaryViewTemp;
    this.textView = textView;
    this.thumbDown = thumbDown;
    this.thumbUp = thumbUp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the returned view the card root while parent still supplies layout
    // params; attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.view_holder_copilot_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotSummaryBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run icon, icon_view, openButton, progressbar, summary_view, summary_view_box,
    // summary_view_temp, text_view, thumb_down, thumb_up. A null breaks out with id at that view,
    // so if both thumb buttons were absent only thumb_down is reported, since it is tried first.
    missingId: {
      id = R.id.icon;
      ShapeableImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.icon_view;
      ConstraintLayout iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      // This root cast sits between lookups but never breaks out, so it cannot change which id
      // gets reported; a root that is not a ConstraintLayout throws ClassCastException after icon
      // and icon_view were already found.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.openButton;
      ShapeableImageView openButton = ViewBindings.findChildViewById(rootView, id);
      if (openButton == null) {
        break missingId;
      }

      id = R.id.progressbar;
      ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
      if (progressbar == null) {
        break missingId;
      }

      id = R.id.summary_view;
      TextView summaryView = ViewBindings.findChildViewById(rootView, id);
      if (summaryView == null) {
        break missingId;
      }

      id = R.id.summary_view_box;
      // findChildViewById searches the root's descendants and does not match the root itself, so
      // this id must sit on a child view for the lookup to succeed.
      ConstraintLayout summaryViewBox = ViewBindings.findChildViewById(rootView, id);
      if (summaryViewBox == null) {
        break missingId;
      }

      id = R.id.summary_view_temp;
      TextView summaryViewTemp = ViewBindings.findChildViewById(rootView, id);
      if (summaryViewTemp == null) {
        break missingId;
      }

      id = R.id.text_view;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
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

      // Argument order must match the constructor's parameters; several parameters share a type
      // (ShapeableImageView, TextView, ConstraintLayout), so swapping two of them would still
      // compile but bind the wrong views.
      return new ViewHolderCopilotSummaryBinding((ConstraintLayout) rootView, icon, iconView, layout,
          openButton, progressbar, summaryView, summaryViewBox, summaryViewTemp, textView,
          thumbDown, thumbUp);
    }
    // id holds the last id tried, which is the one whose lookup returned null, so the message
    // names exactly that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
