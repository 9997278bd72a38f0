/*
 * Binds one layout that holds a switch and a title text under a root ConstraintLayout, and exposes
 * all three as final fields. The inflate overloads create the tree. bind then resolves the switch,
 * casts the root and resolves the title, in that order. If any required child is missing, bind
 * stops with a NullPointerException that names it.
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

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderBottomSecuritySwitchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialSwitch Switch;

  /**
   * Refers to the same object as rootView. It is taken by casting the root, not by an ID lookup.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final MaterialTextView textTitle;

  private ViewHolderBottomSecuritySwitchBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialSwitch Switch, @NonNull ConstraintLayout layout,
      @NonNull MaterialTextView textTitle) {
    this.rootView = rootView;
    this.Switch = Switch;
    this.layout = layout;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderBottomSecuritySwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderBottomSecuritySwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only so it can create the root's layout params. The root is
    // added by hand just below, and only when attachToParent is true, which requires parent to be
    // non-null.
    View root = inflater.inflate(R.layout.view_holder_bottom_security_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderBottomSecuritySwitchBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // The order of the lookups decides which ID is reported. If both Switch and textTitle are
      // absent, the block exits here and the message names Switch.
      id = R.id.Switch;
      MaterialSwitch Switch = ViewBindings.findChildViewById(rootView, id);
      if (Switch == null) {
        break missingId;
      }

      // The cast sits between the two lookups. A root of another type that still contains Switch
      // throws ClassCastException here, so textTitle is never checked.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new ViewHolderBottomSecuritySwitchBinding((ConstraintLayout) rootView, Switch, layout,
          textTitle);
    }
    // This line is reached only through a break, so id always holds the ID of the first child that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
