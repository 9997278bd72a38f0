/*
 * Wraps the view_pager_fragment layout: a CoordinatorLayout root with an AppBarLayout, a
 * ViewPager2 and a MaterialToolbar found under it by id in bind. A missing id ends in a
 * NullPointerException naming the first one absent; otherwise the three fields are final and
 * non-null.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

public final class ViewPagerFragmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ViewPager2 viewpager;

  @NonNull
  public final MaterialToolbar viewpagertoolbar;

  private ViewPagerFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull ViewPager2 viewpager,
      @NonNull MaterialToolbar viewpagertoolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.viewpager = viewpager;
    this.viewpagertoolbar = viewpagertoolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPagerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout params from a container, and the caller
    // must add getRoot() to a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPagerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, which keeps root as the layout root for
    // bind; a true flag with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_pager_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPagerFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // findChildViewById searches only descendants of rootView, so none of the three ids can be
    // matched on the root itself.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager2 viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      id = R.id.viewpagertoolbar;
      MaterialToolbar viewpagertoolbar = ViewBindings.findChildViewById(rootView, id);
      if (viewpagertoolbar == null) {
        break missingId;
      }

      // Nothing checks the root's class before this point; a root that is not a CoordinatorLayout
      // throws ClassCastException here, after all three lookups have succeeded.
      return new ViewPagerFragmentBinding((CoordinatorLayout) rootView, appBar, viewpager,
          viewpagertoolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
