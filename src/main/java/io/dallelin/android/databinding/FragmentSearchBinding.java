/*
 * Inflates the search screen and binds fifteen public view fields: a toolbar, a checkbox, a
 * progress indicator, four RecyclerViews, a search bar and search view, their containing layouts
 * and a swipe-refresh layout. The CoordinatorLayout root is kept privately for getRoot and is also
 * exposed as searchParentView, the one field that bind takes from the root instead of finding by
 * id. bind checks the other fourteen children in a fixed order, stops at the first absent one and
 * reports its id in a NullPointerException. Only when all are present does it build the binding,
 * and both inflate overloads end in bind.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.search.SearchBar;
import com.google.android.material.search.SearchView;

import io.dallelin.android.R;

public final class FragmentSearchBinding implements ViewBinding {
  /**
   * Root of the inflated tree. The same instance is also published as searchParentView.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialToolbar actionToolbar;

  @NonNull
  public final CheckBox checkboxParent;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final RecyclerView recyclerViewDummyRecent;

  @NonNull
  public final RecyclerView recyclerViewRecentlyOpened;

  @NonNull
  public final RecyclerView recyclerViewSearchResults;

  @NonNull
  public final RecyclerView recyclerviewSelectResult;

  @NonNull
  public final RecyclerView recyclerviewSession;

  @NonNull
  public final SearchBar searchBar;

  @NonNull
  public final AppBarLayout searchBarLayout;

  /**
   * Never looked up by id, so it is always present once the root is confirmed to be a
   * CoordinatorLayout.
   */
  @NonNull
  public final CoordinatorLayout searchParentView;

  @NonNull
  public final ConstraintLayout searchResultLayout;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final LinearLayout selectResultLayout;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshSearchResults;

  /**
   * Private, with bind as the only caller, so every field of a returned instance has passed either
   * its lookup or the root cast.
   */
  private FragmentSearchBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialToolbar actionToolbar, @NonNull CheckBox checkboxParent,
      @NonNull LinearProgressIndicator progressBar,
      @NonNull RecyclerView recyclerViewDummyRecent,
      @NonNull RecyclerView recyclerViewRecentlyOpened,
      @NonNull RecyclerView recyclerViewSearchResults,
      @NonNull RecyclerView recyclerviewSelectResult, @NonNull RecyclerView recyclerviewSession,
      @NonNull SearchBar searchBar, @NonNull AppBarLayout searchBarLayout,
      @NonNull CoordinatorLayout searchParentView, @NonNull ConstraintLayout searchResultLayout,
      @NonNull SearchView searchView, @NonNull LinearLayout selectResultLayout,
      @NonNull SwipeRefreshLayout swipeRefreshSearchResults) {
    this.rootView = rootView;
    this.actionToolbar = actionToolbar;
    this.checkboxParent = checkboxParent;
    this.progressBar = progressBar;
    this.recyclerViewDummyRecent = recyclerViewDummyRecent;
    this.recyclerViewRecentlyOpened = recyclerViewRecentlyOpened;
    this.recyclerViewSearchResults = recyclerViewSearchResults;
    this.recyclerviewSelectResult = recyclerviewSelectResult;
    this.recyclerviewSession = recyclerviewSession;
    this.searchBar = searchBar;
    this.searchBarLayout = searchBarLayout;
    this.searchParentView = searchParentView;
    this.searchResultLayout = searchResultLayout;
    this.searchView = searchView;
    this.selectResultLayout = selectResultLayout;
    this.swipeRefreshSearchResults = swipeRefreshSearchResults;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the call returns the new root rather than parent. When the flag is set,
    // the root is added afterwards, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      // actionToolbar is checked first, so when several views are missing the exception names it
      // ahead of any later one.
      id = R.id.actionToolbar;
      MaterialToolbar actionToolbar = ViewBindings.findChildViewById(rootView, id);
      if (actionToolbar == null) {
        break missingId;
      }

      // Several ids use underscores (checkbox_parent, progress_bar, search_bar and
      // select_result_layout) while their fields are camel case, and the exception message shows
      // the id form.
      id = R.id.checkbox_parent;
      CheckBox checkboxParent = ViewBindings.findChildViewById(rootView, id);
      if (checkboxParent == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Each of the four RecyclerViews is required separately, so a layout without the dummy
      // recent list fails bind even if the other lists are there.
      id = R.id.recyclerViewDummyRecent;
      RecyclerView recyclerViewDummyRecent = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDummyRecent == null) {
        break missingId;
      }

      id = R.id.recyclerViewRecentlyOpened;
      RecyclerView recyclerViewRecentlyOpened = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewRecentlyOpened == null) {
        break missingId;
      }

      id = R.id.recyclerViewSearchResults;
      RecyclerView recyclerViewSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewSearchResults == null) {
        break missingId;
      }

      id = R.id.recyclerviewSelectResult;
      RecyclerView recyclerviewSelectResult = ViewBindings.findChildViewById(rootView, id);
      if (recyclerviewSelectResult == null) {
        break missingId;
      }

      id = R.id.recyclerviewSession;
      RecyclerView recyclerviewSession = ViewBindings.findChildViewById(rootView, id);
      if (recyclerviewSession == null) {
        break missingId;
      }

      id = R.id.search_bar;
      SearchBar searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.searchBarLayout;
      AppBarLayout searchBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchBarLayout == null) {
        break missingId;
      }

      // The cast sits mid-sequence, after searchBarLayout and before searchResultLayout, so a root
      // of another type throws ClassCastException before the four remaining ids are checked.
      CoordinatorLayout searchParentView = (CoordinatorLayout) rootView;

      id = R.id.searchResultLayout;
      ConstraintLayout searchResultLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchResultLayout == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.select_result_layout;
      LinearLayout selectResultLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectResultLayout == null) {
        break missingId;
      }

      // This is the last check; reaching the return below means all fourteen lookups and the cast
      // succeeded.
      id = R.id.swipeRefreshSearchResults;
      SwipeRefreshLayout swipeRefreshSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshSearchResults == null) {
        break missingId;
      }

      // searchParentView and the first argument are the same CoordinatorLayout.
      return new FragmentSearchBinding((CoordinatorLayout) rootView, actionToolbar, checkboxParent,
          progressBar, recyclerViewDummyRecent, recyclerViewRecentlyOpened, recyclerViewSearchResults,
          recyclerviewSelectResult, recyclerviewSession, searchBar, searchBarLayout,
          searchParentView, searchResultLayout, searchView, selectResultLayout,
          swipeRefreshSearchResults);
    }
    // Yields names such as "io.dallelin.android:id/swipeRefreshSearchResults" after the fixed
    // prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
