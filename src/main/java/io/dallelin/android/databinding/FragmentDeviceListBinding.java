/*
 * Binds the device-list layout, whose CoordinatorLayout root holds a collapsing toolbar, two text
 * views, a recycler view and a toolbar. inflate creates the view tree and passes it to bind. bind
 * resolves the five children by id. bind also reuses the root itself as parentLayout. A missing
 * child ends bind with a NullPointerException that names its id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class FragmentDeviceListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CollapsingToolbarLayout cltoolbar;

  @NonNull
  public final MaterialTextView deviceLimitWarning;

  @NonNull
  public final MaterialTextView deviceTitle;

  /**
   * Same object as rootView: bind takes it from the root rather than from a lookup, so it needs no
   * null check.
   */
  @NonNull
  public final CoordinatorLayout parentLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentDeviceListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CollapsingToolbarLayout cltoolbar,
      @NonNull MaterialTextView deviceLimitWarning, @NonNull MaterialTextView deviceTitle,
      @NonNull CoordinatorLayout parentLayout, @NonNull RecyclerView recyclerView,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.cltoolbar = cltoolbar;
    this.deviceLimitWarning = deviceLimitWarning;
    this.deviceTitle = deviceTitle;
    this.parentLayout = parentLayout;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that root is the layout's top view; when attachToParent is true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_device_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The first missing view in this order is the one reported; for example, if deviceTitle is
      // absent, id holds R.id.deviceTitle.
      id = R.id.cltoolbar;
      CollapsingToolbarLayout cltoolbar = ViewBindings.findChildViewById(rootView, id);
      if (cltoolbar == null) {
        break missingId;
      }

      id = R.id.deviceLimitWarning;
      MaterialTextView deviceLimitWarning = ViewBindings.findChildViewById(rootView, id);
      if (deviceLimitWarning == null) {
        break missingId;
      }

      id = R.id.deviceTitle;
      MaterialTextView deviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceTitle == null) {
        break missingId;
      }

      // This cast runs before the recyclerView and toolbar lookups, so a root that is not a
      // CoordinatorLayout throws ClassCastException before those views are checked.
      CoordinatorLayout parentLayout = (CoordinatorLayout) rootView;

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragmentDeviceListBinding((CoordinatorLayout) rootView, cltoolbar,
          deviceLimitWarning, deviceTitle, parentLayout, recyclerView, toolbar);
    }
    // id holds the failed lookup's resource id, and its name is added to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
