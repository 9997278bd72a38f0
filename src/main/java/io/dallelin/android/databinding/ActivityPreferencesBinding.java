/*
 * Wraps activity_preferences, either freshly inflated or already inflated, as a typed binding.
 * Both inflate overloads lead to bind. bind looks up appBar and then toolbar by id and requires a
 * CoordinatorLayout root. The first id not found is reported in a NullPointerException through its
 * resource name.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

/**
 * Typed handles to appBar and toolbar of activity_preferences under a CoordinatorLayout root.
 */
public final class ActivityPreferencesBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityPreferencesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view is built detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated detached and added afterwards only if asked. Passing true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_preferences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreferencesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // appBar is looked up first, so if both views are absent the message names appBar.
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // id is reassigned before this lookup, so a missing toolbar is the one reported.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the layout's root is not a CoordinatorLayout.
      return new ActivityPreferencesBinding((CoordinatorLayout) rootView, appBar, toolbar);
    }
    // getResourceName turns the numeric id held in id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
