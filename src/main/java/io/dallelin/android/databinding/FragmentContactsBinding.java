/*
 * Wraps the contacts fragment layout: a CoordinatorLayout root with an AppBarLayout, a
 * RecyclerView and a MaterialToolbar stored as SearchToolBar. Each inflate overload inflates the
 * layout and hands the root to bind. bind looks up the three children in a fixed order and throws
 * on the first one that is absent, so any instance it returns has all three fields set.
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

import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

public final class FragmentContactsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final com.google.android.material.appbar.AppBarLayout appBar;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final MaterialToolbar SearchToolBar;

  /**
   * Parameters come in lookup order (toolbar, app bar, list), not field order; the three types all
   * differ, so the compiler rejects a swapped call.
   */
  private FragmentContactsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialToolbar SearchToolBar,
      @NonNull com.google.android.material.appbar.AppBarLayout appBar,
      @NonNull RecyclerView recyclerview) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.recyclerview = recyclerview;
    this.SearchToolBar = SearchToolBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; the parent only provides layout params, and addView
    // below does the attaching. When attachToParent is true, a null parent makes addView throw a
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so the exception can name the missing view.
    int id;
    missingId: {
      // The lookup order decides which id is reported. If SearchToolBar and recyclerview are both
      // absent, the break happens here and the message names only SearchToolBar.
      id = R.id.SearchToolBar;
      MaterialToolbar SearchToolBar = ViewBindings.findChildViewById(rootView, id);
      if (SearchToolBar == null) {
        break missingId;
      }

      id = R.id.appBar;
      com.google.android.material.appbar.AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the view given to bind is not a CoordinatorLayout.
      return new FragmentContactsBinding((CoordinatorLayout) rootView, SearchToolBar, appBar,
          recyclerview);
    }
    // getResourceName turns the int id into its full resource name, so the message shows a
    // readable id and not a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
