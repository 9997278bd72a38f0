/*
 * Wraps the copilot fragment layout, rooted at a CoordinatorLayout, which holds an app bar, a
 * toolbar, a RecyclerView, a LinearLayout and two MaterialButtons, looksGood and tryAgain. Each
 * inflate overload inflates the layout and passes its root to bind. bind finds each child by id in
 * a fixed order and stops at the first one that is absent, naming it in a NullPointerException.
 * One field, coordinatorLayout, is not looked up at all: it is the root itself, so it and
 * getRoot() return the same object.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import io.dallelin.android.R;

public final class FragmentCopilotBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final com.google.android.material.appbar.AppBarLayout appBar;

  /**
   * Refers to the same view as rootView; bind fills it from the root cast, not from a search by
   * id.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final MaterialButton looksGood;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton tryAgain;

  /**
   * looksGood and tryAgain share a type and sit apart in this list; passing them the other way
   * round would still compile but would swap the two buttons.
   */
  private FragmentCopilotBinding(@NonNull CoordinatorLayout rootView,
      @NonNull com.google.android.material.appbar.AppBarLayout appBar,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout linearLayout,
      @NonNull MaterialButton looksGood, @NonNull RecyclerView recyclerview,
      @NonNull MaterialToolbar toolbar, @NonNull MaterialButton tryAgain) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.coordinatorLayout = coordinatorLayout;
    this.linearLayout = linearLayout;
    this.looksGood = looksGood;
    this.recyclerview = recyclerview;
    this.toolbar = toolbar;
    this.tryAgain = tryAgain;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCopilotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCopilotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; the parent only provides layout params. With
    // attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_copilot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCopilotBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so the exception can name the missing view.
    int id;
    missingId: {
      id = R.id.appBar;
      com.google.android.material.appbar.AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // No id is set for this step because nothing is searched for. It can fail only through the
      // cast, which throws a ClassCastException when the root is not a CoordinatorLayout.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.linear_layout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      // Lookups use the exact resource names looks_Good and try_Again, mixed case included; the
      // fields use the camel-case forms.
      id = R.id.looks_Good;
      MaterialButton looksGood = ViewBindings.findChildViewById(rootView, id);
      if (looksGood == null) {
        break missingId;
      }

      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.try_Again;
      MaterialButton tryAgain = ViewBindings.findChildViewById(rootView, id);
      if (tryAgain == null) {
        break missingId;
      }

      // Casting rootView again gives the same object already held in coordinatorLayout, so both
      // constructor arguments are one view.
      return new FragmentCopilotBinding((CoordinatorLayout) rootView, appBar, coordinatorLayout,
          linearLayout, looksGood, recyclerview, toolbar, tryAgain);
    }
    // id still holds the lookup that failed; for example, if only the toolbar is absent, the
    // message names toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
