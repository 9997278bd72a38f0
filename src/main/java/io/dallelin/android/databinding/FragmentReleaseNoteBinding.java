/*
 * Inflates the release-note layout, which has a bottom-sheet drag handle, feature and fix sections
 * and a continue button, and fills twelve public fields, one of which is the root itself. inflate
 * delegates to bind, which checks eleven children in a fixed order and returns a binding only when
 * all are present. The CoordinatorLayout root fills two slots: it is kept privately for getRoot
 * and also exposed as coordinatorLayout, so both refer to one object. A missing child ends bind
 * with a NullPointerException naming the first id that failed.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class FragmentReleaseNoteBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialTextView ReleaseNoteText;

  @NonNull
  public final MaterialTextView WelcomeText;

  @NonNull
  public final MaterialButton btnContinue;

  /**
   * Same object as rootView. It is set from the root cast in bind rather than found by lookup, so
   * it cannot be absent once bind returns.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final BottomSheetDragHandleView dragHandle;

  @NonNull
  public final LinearLayout featureLayoutTitle;

  @NonNull
  public final ShapeableImageView featuresIcon;

  @NonNull
  public final MaterialTextView featuresText;

  @NonNull
  public final ShapeableImageView fixesIcon;

  @NonNull
  public final LinearLayout fixesLayoutTitle;

  @NonNull
  public final MaterialTextView fixesText;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * Private and reached only from bind, which passes rootView twice: once as the root and once as
   * coordinatorLayout.
   */
  private FragmentReleaseNoteBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialTextView ReleaseNoteText, @NonNull MaterialTextView WelcomeText,
      @NonNull MaterialButton btnContinue, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull BottomSheetDragHandleView dragHandle, @NonNull LinearLayout featureLayoutTitle,
      @NonNull ShapeableImageView featuresIcon, @NonNull MaterialTextView featuresText,
      @NonNull ShapeableImageView fixesIcon, @NonNull LinearLayout fixesLayoutTitle,
      @NonNull MaterialTextView fixesText, @NonNull LinearLayout linearLayout) {
    this.rootView = rootView;
    this.ReleaseNoteText = ReleaseNoteText;
    this.WelcomeText = WelcomeText;
    this.btnContinue = btnContinue;
    this.coordinatorLayout = coordinatorLayout;
    this.dragHandle = dragHandle;
    this.featureLayoutTitle = featureLayoutTitle;
    this.featuresIcon = featuresIcon;
    this.featuresText = featuresText;
    this.fixesIcon = fixesIcon;
    this.fixesLayoutTitle = fixesLayoutTitle;
    this.fixesText = fixesText;
    this.linearLayout = linearLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReleaseNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReleaseNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply the root's layout params
    // while the call still returns the inflated CoordinatorLayout for bind. Passing true would
    // make the inflater return parent instead.
    View root = inflater.inflate(R.layout.fragment_release_note, parent, false);
    // parent must be non-null here whenever the flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReleaseNoteBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      // ReleaseNoteText is checked first, so when several views are absent its id is the one
      // reported.
      id = R.id.ReleaseNoteText;
      MaterialTextView ReleaseNoteText = ViewBindings.findChildViewById(rootView, id);
      if (ReleaseNoteText == null) {
        break missingId;
      }

      id = R.id.WelcomeText;
      MaterialTextView WelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (WelcomeText == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      // The root needs no lookup, so no id is recorded for it. The cast sits between the
      // btnContinue and drag_handle checks, so a root that is not a CoordinatorLayout throws
      // ClassCastException here even if drag_handle or a later view is also missing.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      // The layout id is drag_handle while the field is dragHandle, so searching the layout for
      // the field name finds nothing.
      id = R.id.drag_handle;
      BottomSheetDragHandleView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.featureLayoutTitle;
      LinearLayout featureLayoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (featureLayoutTitle == null) {
        break missingId;
      }

      id = R.id.featuresIcon;
      ShapeableImageView featuresIcon = ViewBindings.findChildViewById(rootView, id);
      if (featuresIcon == null) {
        break missingId;
      }

      id = R.id.featuresText;
      MaterialTextView featuresText = ViewBindings.findChildViewById(rootView, id);
      if (featuresText == null) {
        break missingId;
      }

      id = R.id.fixesIcon;
      ShapeableImageView fixesIcon = ViewBindings.findChildViewById(rootView, id);
      if (fixesIcon == null) {
        break missingId;
      }

      id = R.id.fixesLayoutTitle;
      LinearLayout fixesLayoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (fixesLayoutTitle == null) {
        break missingId;
      }

      id = R.id.fixesText;
      MaterialTextView fixesText = ViewBindings.findChildViewById(rootView, id);
      if (fixesText == null) {
        break missingId;
      }

      // Likewise the id linear_layout backs the field linearLayout. This is the last check, so it
      // is reported only when every earlier view was found.
      id = R.id.linear_layout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      // rootView is cast a second time for the root parameter, and the result is the same object
      // as coordinatorLayout.
      return new FragmentReleaseNoteBinding((CoordinatorLayout) rootView, ReleaseNoteText,
          WelcomeText, btnContinue, coordinatorLayout, dragHandle, featureLayoutTitle, featuresIcon,
          featuresText, fixesIcon, fixesLayoutTitle, fixesText, linearLayout);
    }
    // For a missing drag handle this produces "io.dallelin.android:id/drag_handle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
