/*
 * Binds the fragment_feature_tutorial layout, whose CoordinatorLayout root contains an
 * AppBarLayout at appBar, a RecyclerView at rv and a MaterialToolbar at toolBar. The inflate
 * overloads build the tree and pass it to bind. bind checks the three ids in the order appBar, rv,
 * toolBar and builds the binding only when all are found. getRoot returns the CoordinatorLayout
 * type, so callers need no cast.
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

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

public final class FragmentFeatureTutorialBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final MaterialToolbar toolBar;

  /**
   * Reached only from bind, so it can assume all four arguments are non-null and of their declared
   * types.
   */
  private FragmentFeatureTutorialBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull RecyclerView rv, @NonNull MaterialToolbar toolBar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.rv = rv;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeatureTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the inflated root unattached and without parent-based layout parameters; callers add
    // it to a container themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeatureTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_feature_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeatureTutorialBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup
    // and its id is reported in the exception.
    int id;
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.toolBar;
      MaterialToolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      // The CoordinatorLayout cast fails with ClassCastException if bind is given a root of
      // another type.
      return new FragmentFeatureTutorialBinding((CoordinatorLayout) rootView, appBar, rv, toolBar);
    }
    // When appBar and toolBar are both missing, id is R.id.appBar here, so the message names
    // appBar and toolBar is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
