/*
 * Gives typed, non-null access to the views of activity_mailscreen. inflate inflates the layout
 * detached, adds it to the parent if asked, and hands it to bind. bind looks up the required child
 * views by id in a fixed order: buyNow, buyNowTextView, menuList, navToolbar, toolbar. It builds
 * the binding only when every one is found, and otherwise throws NullPointerException naming the
 * missing id's resource. The root must be a DrawerLayout, which doubles as the drawerLayout field.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * Typed handles to buyNow, buyNowTextView, drawerLayout, menuList, navToolbar and toolbar of
 * activity_mailscreen under a DrawerLayout root.
 */
public final class ActivityMailscreenBinding implements ViewBinding {
  /**
   * This is the layout's own root, returned by getRoot.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ConstraintLayout buyNow;

  @NonNull
  public final MaterialTextView buyNowTextView;

  /**
   * This is the same object as the root, not a child view.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final RecyclerView menuList;

  @NonNull
  public final MaterialToolbar navToolbar;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Every view is looked up and checked by bind before this constructor runs.
   */
  private ActivityMailscreenBinding(@NonNull DrawerLayout rootView,
      @NonNull ConstraintLayout buyNow, @NonNull MaterialTextView buyNowTextView,
      @NonNull DrawerLayout drawerLayout, @NonNull RecyclerView menuList,
      @NonNull MaterialToolbar navToolbar, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buyNow = buyNow;
    this.buyNowTextView = buyNowTextView;
    this.drawerLayout = drawerLayout;
    this.menuList = menuList;
    this.navToolbar = navToolbar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMailscreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view is built detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMailscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated detached and added afterwards only if asked. Passing true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_mailscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMailscreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so after a break it still holds the failing view's id. For
    // example, if menuList is absent, the message names R.id.menuList, and navToolbar and toolbar
    // are never searched.
    missingId: {
      id = R.id.buyNow;
      ConstraintLayout buyNow = ViewBindings.findChildViewById(rootView, id);
      if (buyNow == null) {
        break missingId;
      }

      id = R.id.buyNowTextView;
      MaterialTextView buyNowTextView = ViewBindings.findChildViewById(rootView, id);
      if (buyNowTextView == null) {
        break missingId;
      }

      // drawerLayout is the root itself, so it needs no lookup. The cast throws ClassCastException
      // if the root is not a DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.menuList;
      RecyclerView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.navToolbar;
      MaterialToolbar navToolbar = ViewBindings.findChildViewById(rootView, id);
      if (navToolbar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMailscreenBinding((DrawerLayout) rootView, buyNow, buyNowTextView,
          drawerLayout, menuList, navToolbar, toolbar);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
