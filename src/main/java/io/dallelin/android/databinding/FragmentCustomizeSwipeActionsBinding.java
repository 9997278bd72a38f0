/*
 * Wraps the swipe-action customization layout, whose root is a NestedScrollView, and gives typed
 * access to eleven of its child views. Both inflate overloads create the layout and hand it to
 * bind. bind looks up each required child by id and calls the private constructor only after every
 * lookup has found a view. If any view is missing, bind throws a NullPointerException naming that
 * id, so no partly filled binding is ever returned. After construction, callers use getRoot and
 * the public final fields, none of which can be reassigned.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textview.MaterialTextView;

import core.classes.views.CCSwipeView;
import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class FragmentCustomizeSwipeActionsBinding implements ViewBinding {
  /**
   * Returned by getRoot as a NestedScrollView; the cast in bind fixes this type, so the layout's
   * root element must be one.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final RoundedImageView canaryIcon2;

  @NonNull
  public final MaterialTextView emailText1;

  @NonNull
  public final MaterialTextView emailText2;

  @NonNull
  public final ImageView leadingIcon;

  @NonNull
  public final CCSwipeView leadingPrimary;

  @NonNull
  public final TextView sectionLeft;

  @NonNull
  public final TextView sectionRight;

  @NonNull
  public final TextView switchSection;

  @NonNull
  public final ImageView trailingIcon;

  @NonNull
  public final CCSwipeView trailingPrimary;

  @NonNull
  public final MaterialSwitch vibrantSwitch;

  private FragmentCustomizeSwipeActionsBinding(@NonNull NestedScrollView rootView,
      @NonNull RoundedImageView canaryIcon2, @NonNull MaterialTextView emailText1,
      @NonNull MaterialTextView emailText2, @NonNull ImageView leadingIcon,
      @NonNull CCSwipeView leadingPrimary, @NonNull TextView sectionLeft,
      @NonNull TextView sectionRight, @NonNull TextView switchSection,
      @NonNull ImageView trailingIcon, @NonNull CCSwipeView trailingPrimary,
      @NonNull MaterialSwitch vibrantSwitch) {
    this.rootView = rootView;
    this.canaryIcon2 = canaryIcon2;
    this.emailText1 = emailText1;
    this.emailText2 = emailText2;
    this.leadingIcon = leadingIcon;
    this.leadingPrimary = leadingPrimary;
    this.sectionLeft = sectionLeft;
    this.sectionRight = sectionRight;
    this.switchSection = switchSection;
    this.trailingIcon = trailingIcon;
    this.trailingPrimary = trailingPrimary;
    this.vibrantSwitch = vibrantSwitch;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCustomizeSwipeActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root gets no layout parameters from a container and
    // is not added to one; the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCustomizeSwipeActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, so inflate returns the layout's own root
    // rather than the parent, while a given parent still supplies layout parameters; with
    // attachToParent true, a null parent makes the addView call throw.
    View root = inflater.inflate(R.layout.fragment_customize_swipe_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomizeSwipeActionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in this fixed order and only the first failure is reported: if emailText1 and
      // trailingIcon were both absent, the break happens at emailText1 and id still holds
      // R.id.emailText1.
      id = R.id.canaryIcon2;
      RoundedImageView canaryIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (canaryIcon2 == null) {
        break missingId;
      }

      id = R.id.emailText1;
      MaterialTextView emailText1 = ViewBindings.findChildViewById(rootView, id);
      if (emailText1 == null) {
        break missingId;
      }

      id = R.id.emailText2;
      MaterialTextView emailText2 = ViewBindings.findChildViewById(rootView, id);
      if (emailText2 == null) {
        break missingId;
      }

      id = R.id.leadingIcon;
      ImageView leadingIcon = ViewBindings.findChildViewById(rootView, id);
      if (leadingIcon == null) {
        break missingId;
      }

      id = R.id.leadingPrimary;
      CCSwipeView leadingPrimary = ViewBindings.findChildViewById(rootView, id);
      if (leadingPrimary == null) {
        break missingId;
      }

      id = R.id.sectionLeft;
      TextView sectionLeft = ViewBindings.findChildViewById(rootView, id);
      if (sectionLeft == null) {
        break missingId;
      }

      id = R.id.sectionRight;
      TextView sectionRight = ViewBindings.findChildViewById(rootView, id);
      if (sectionRight == null) {
        break missingId;
      }

      id = R.id.switchSection;
      TextView switchSection = ViewBindings.findChildViewById(rootView, id);
      if (switchSection == null) {
        break missingId;
      }

      id = R.id.trailingIcon;
      ImageView trailingIcon = ViewBindings.findChildViewById(rootView, id);
      if (trailingIcon == null) {
        break missingId;
      }

      id = R.id.trailingPrimary;
      CCSwipeView trailingPrimary = ViewBindings.findChildViewById(rootView, id);
      if (trailingPrimary == null) {
        break missingId;
      }

      id = R.id.vibrant_switch;
      MaterialSwitch vibrantSwitch = ViewBindings.findChildViewById(rootView, id);
      if (vibrantSwitch == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if rootView
      // is not a NestedScrollView.
      return new FragmentCustomizeSwipeActionsBinding((NestedScrollView) rootView, canaryIcon2,
          emailText1, emailText2, leadingIcon, leadingPrimary, sectionLeft, sectionRight,
          switchSection, trailingIcon, trailingPrimary, vibrantSwitch);
    }
    // getResourceName returns the package:type/entry form, so a missing emailText2 yields a
    // message ending in id/emailText2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
