/*
 * Binds a layout with a root LinearLayout, an inner LinearLayout named animation, a main text view
 * and three reply text views labelled no, yes and yes_purple. inflate builds the tree and calls
 * bind. bind checks animation, casts the root, and then checks the four text views in a fixed
 * order. The first child not found stops the checks, and its resource name goes into a
 * NullPointerException. All six fields are final and are set only in the private constructor.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

public final class ViewHolderCopilotDashboardTextviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A child found by its ID, separate from layout. layout is the root itself.
   */
  @NonNull
  public final LinearLayout animation;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textViewNo;

  @NonNull
  public final TextView textViewYes;

  @NonNull
  public final TextView textViewYesPurple;

  private ViewHolderCopilotDashboardTextviewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout animation, @NonNull LinearLayout layout, @NonNull TextView textView,
      @NonNull TextView textViewNo, @NonNull TextView textViewYes,
      @NonNull TextView textViewYesPurple) {
    this.rootView = rootView;
    this.animation = animation;
    this.layout = layout;
    this.textView = textView;
    this.textViewNo = textViewNo;
    this.textViewYes = textViewYes;
    this.textViewYesPurple = textViewYesPurple;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotDashboardTextviewBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent. The caller later adds the root to a container, and until then the
    // root's own layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotDashboardTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. The addView below attaches the root when asked,
    // and a null parent must not be combined with attachToParent true.
    View root = inflater.inflate(R.layout.view_holder_copilot_dashboard_textview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotDashboardTextviewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // Lookup order is animation, then the root cast, then text_view, text_view_no, text_view_yes
      // and text_view_yes_purple. If only text_view_no and text_view_yes are missing, the message
      // names text_view_no.
      id = R.id.animation;
      LinearLayout animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after animation has been
      // found.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.text_view;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.text_view_no;
      TextView textViewNo = ViewBindings.findChildViewById(rootView, id);
      if (textViewNo == null) {
        break missingId;
      }

      id = R.id.text_view_yes;
      TextView textViewYes = ViewBindings.findChildViewById(rootView, id);
      if (textViewYes == null) {
        break missingId;
      }

      // This is the last check, so the constructor runs only when all five lookups have returned
      // non-null views.
      id = R.id.text_view_yes_purple;
      TextView textViewYesPurple = ViewBindings.findChildViewById(rootView, id);
      if (textViewYesPurple == null) {
        break missingId;
      }

      return new ViewHolderCopilotDashboardTextviewBinding((LinearLayout) rootView, animation,
          layout, textView, textViewNo, textViewYes, textViewYesPurple);
    }
    // id holds the ID assigned just before the failing check, for example text_view_yes_purple
    // when that is the only missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
