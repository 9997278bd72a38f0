/*
 * Wraps the purchase-plan screen layout, fragment_purchase_plan, and gives callers typed
 * references to the views they use: the toolbar and app bar, the account row (avatar, username,
 * mailbox), the yearly and lifetime option rows with their radio buttons and arrows, and the
 * confirm button. Callers either inflate the layout through inflate or hand an already inflated
 * root to bind. Both paths end in bind, which looks up every required view by id before the
 * private constructor stores them. As a result, a binding object exists only when all of its view
 * references have been found.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textview.MaterialTextView;

import core.classes.views.RoundedImageView;

import io.dallelin.android.R;

public final class FragmentPurchasePlanBinding implements ViewBinding {
  /**
   * The layout's top-level view, handed out through getRoot; unlike the other references it is
   * kept private.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RelativeLayout account;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final ImageView leftArrow;

  @NonNull
  public final TextView lifeTime;

  @NonNull
  public final ImageView lifeTimeArrow;

  @NonNull
  public final RelativeLayout lifeTimeBox;

  @NonNull
  public final MaterialRadioButton lifeTimeRB;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView mailbox;

  @NonNull
  public final MaterialTextView textFooter;

  @NonNull
  public final MaterialTextView textTitle;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView username;

  @NonNull
  public final TextView yearly;

  @NonNull
  public final ImageView yearlyArrow;

  @NonNull
  public final RelativeLayout yearlyBox;

  @NonNull
  public final MaterialRadioButton yearlyRB;

  /**
   * Private, so every instance comes from bind, which has already found a non-null view for each
   * argument.
   */
  private FragmentPurchasePlanBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RelativeLayout account, @NonNull AppBarLayout appBar,
      @NonNull RoundedImageView avatar, @NonNull MaterialButton btnConfirm,
      @NonNull ImageView leftArrow, @NonNull TextView lifeTime, @NonNull ImageView lifeTimeArrow,
      @NonNull RelativeLayout lifeTimeBox, @NonNull MaterialRadioButton lifeTimeRB,
      @NonNull LinearLayout linearLayout, @NonNull TextView mailbox,
      @NonNull MaterialTextView textFooter, @NonNull MaterialTextView textTitle,
      @NonNull MaterialToolbar toolbar, @NonNull TextView username, @NonNull TextView yearly,
      @NonNull ImageView yearlyArrow, @NonNull RelativeLayout yearlyBox,
      @NonNull MaterialRadioButton yearlyRB) {
    this.rootView = rootView;
    this.account = account;
    this.appBar = appBar;
    this.avatar = avatar;
    this.btnConfirm = btnConfirm;
    this.leftArrow = leftArrow;
    this.lifeTime = lifeTime;
    this.lifeTimeArrow = lifeTimeArrow;
    this.lifeTimeBox = lifeTimeBox;
    this.lifeTimeRB = lifeTimeRB;
    this.linearLayout = linearLayout;
    this.mailbox = mailbox;
    this.textFooter = textFooter;
    this.textTitle = textTitle;
    this.toolbar = toolbar;
    this.username = username;
    this.yearly = yearly;
    this.yearlyArrow = yearlyArrow;
    this.yearlyBox = yearlyBox;
    this.yearlyRB = yearlyRB;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPurchasePlanBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the layout is inflated detached, and the layout params
    // declared on its root element are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPurchasePlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // The inflater is always told not to attach, so it returns the inflated root itself rather
    // than the parent; that root is what gets bound, and any attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_purchase_plan, parent, false);
    if (attachToRoot) {
      // Adds the root as the last child of the parent, using the layout params the inflater
      // derived from that parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPurchasePlanBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in field order from account to yearlyRB, so only the first absent view is
    // reported; if both avatar and toolbar were missing, the error would name avatar.
    missingId: {
      id = R.id.account;
      // findChildViewById searches inside rootView and yields null when no view carries the id;
      // that null triggers the break below.
      RelativeLayout account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.avatar;
      RoundedImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.leftArrow;
      ImageView leftArrow = ViewBindings.findChildViewById(rootView, id);
      if (leftArrow == null) {
        break missingId;
      }

      id = R.id.lifeTime;
      TextView lifeTime = ViewBindings.findChildViewById(rootView, id);
      if (lifeTime == null) {
        break missingId;
      }

      id = R.id.lifeTimeArrow;
      ImageView lifeTimeArrow = ViewBindings.findChildViewById(rootView, id);
      if (lifeTimeArrow == null) {
        break missingId;
      }

      id = R.id.lifeTimeBox;
      RelativeLayout lifeTimeBox = ViewBindings.findChildViewById(rootView, id);
      if (lifeTimeBox == null) {
        break missingId;
      }

      id = R.id.lifeTimeRB;
      MaterialRadioButton lifeTimeRB = ViewBindings.findChildViewById(rootView, id);
      if (lifeTimeRB == null) {
        break missingId;
      }

      // The layout id uses an underscore (linear_layout) while the field is named linearLayout.
      id = R.id.linear_layout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.mailbox;
      TextView mailbox = ViewBindings.findChildViewById(rootView, id);
      if (mailbox == null) {
        break missingId;
      }

      id = R.id.textFooter;
      MaterialTextView textFooter = ViewBindings.findChildViewById(rootView, id);
      if (textFooter == null) {
        break missingId;
      }

      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.yearly;
      TextView yearly = ViewBindings.findChildViewById(rootView, id);
      if (yearly == null) {
        break missingId;
      }

      id = R.id.yearlyArrow;
      ImageView yearlyArrow = ViewBindings.findChildViewById(rootView, id);
      if (yearlyArrow == null) {
        break missingId;
      }

      id = R.id.yearlyBox;
      RelativeLayout yearlyBox = ViewBindings.findChildViewById(rootView, id);
      if (yearlyBox == null) {
        break missingId;
      }

      id = R.id.yearlyRB;
      MaterialRadioButton yearlyRB = ViewBindings.findChildViewById(rootView, id);
      if (yearlyRB == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded; the cast requires the layout's root to
      // be a CoordinatorLayout, and any other root type throws ClassCastException here.
      return new FragmentPurchasePlanBinding((CoordinatorLayout) rootView, account, appBar, avatar,
          btnConfirm, leftArrow, lifeTime, lifeTimeArrow, lifeTimeBox, lifeTimeRB, linearLayout,
          mailbox, textFooter, textTitle, toolbar, username, yearly, yearlyArrow, yearlyBox,
          yearlyRB);
    }
    // Reached only through a break, so id holds the missing view's id; getResourceName turns it
    // into its full "package:type/entry" name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
