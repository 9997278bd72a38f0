/*
 * Holds typed references to the views of the fragment_new_search layout, so callers need no
 * repeated id lookups. Either inflate overload builds the view tree and passes its root to bind.
 * bind resolves each required child by id and fails at once if any is missing, and the resulting
 * instance keeps the root and the children in final fields. The root must be a CoordinatorLayout,
 * and that same object is exposed both by getRoot and as searchParentView.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.search.SearchBar;
import com.google.android.material.search.SearchView;

import io.dallelin.android.R;

public final class FragmentNewSearchBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final ConstraintLayout recentLayout;

  @NonNull
  public final RecyclerView recyclerviewRecentOpen;

  @NonNull
  public final RecyclerView recyclerviewRecentOpenForSearchView;

  @NonNull
  public final RecyclerView recyclerviewSearch;

  @NonNull
  public final RecyclerView recyclerviewSession;

  @NonNull
  public final SearchBar searchBar;

  /**
   * Not looked up by id: bind assigns the root view itself here, so this is the same object that
   * getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout searchParentView;

  @NonNull
  public final SearchView searchView;

  private FragmentNewSearchBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearProgressIndicator progressBar, @NonNull ConstraintLayout recentLayout,
      @NonNull RecyclerView recyclerviewRecentOpen,
      @NonNull RecyclerView recyclerviewRecentOpenForSearchView,
      @NonNull RecyclerView recyclerviewSearch, @NonNull RecyclerView recyclerviewSession,
      @NonNull SearchBar searchBar, @NonNull CoordinatorLayout searchParentView,
      @NonNull SearchView searchView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.recentLayout = recentLayout;
    this.recyclerviewRecentOpen = recyclerviewRecentOpen;
    this.recyclerviewRecentOpenForSearchView = recyclerviewRecentOpenForSearchView;
    this.recyclerviewSearch = recyclerviewSearch;
    this.recyclerviewSession = recyclerviewSession;
    this.searchBar = searchBar;
    this.searchParentView = searchParentView;
    this.searchView = searchView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNewSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout's root tag has no container to build layout parameters for,
    // and nothing is attached; the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, but parent is still passed so the root gets
    // layout parameters suited to it. Attachment, when requested, is done by addView below, so a
    // true attachToParent needs a non-null parent or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_new_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewSearchBinding bind(@NonNull View rootView) {
    // id holds the identifier of the most recent lookup, so when a lookup returns null and control
    // breaks out of the labelled block, it names exactly the view that was missing.
    int id;
    // Every successful path returns from inside this block; only a break reaches the code after
    // it. Lookups stop at the first absent view, so later views are not searched for.
    missingId: {
      id = R.id.progress_bar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recent_layout;
      ConstraintLayout recentLayout = ViewBindings.findChildViewById(rootView, id);
      if (recentLayout == null) {
        break missingId;
      }

      id = R.id.recyclerviewRecentOpen;
      RecyclerView recyclerviewRecentOpen = ViewBindings.findChildViewById(rootView, id);
      if (recyclerviewRecentOpen == null) {
        break missingId;
      }

      id = R.id.recyclerviewRecentOpenForSearchView;
      RecyclerView recyclerviewRecentOpenForSearchView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerviewRecentOpenForSearchView == null) {
        break missingId;
      }

      id = R.id.recyclerviewSearch;
      RecyclerView recyclerviewSearch = ViewBindings.findChildViewById(rootView, id);
      if (recyclerviewSearch == null) {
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

      // This cast and the one in the constructor call require the layout root to be a
      // CoordinatorLayout; any other root type throws a ClassCastException.
      CoordinatorLayout searchParentView = (CoordinatorLayout) rootView;

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      return new FragmentNewSearchBinding((CoordinatorLayout) rootView, progressBar, recentLayout,
          recyclerviewRecentOpen, recyclerviewRecentOpenForSearchView, recyclerviewSearch,
          recyclerviewSession, searchBar, searchParentView, searchView);
    }
    // Turns the numeric id of the failed lookup into its full resource name for the message. For
    // example, if the search_bar lookup returns null, the exception text ends with that entry's
    // resource name instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
