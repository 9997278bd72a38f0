/*
 * Binds fragment_login_list, whose root is a CoordinatorLayout rather than a ConstraintLayout, to
 * typed handles for a welcome text, the account RecyclerView, a progress bar, a status text and a
 * toolbar. Both inflate overloads go through bind. bind resolves the five ids in order and casts
 * the root to CoordinatorLayout, so getRoot returns that type directly.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * Typed handles to WelcomeText, accountRv, loginProgressBar, loginStatus and toolbar of
 * fragment_login_list under a CoordinatorLayout root.
 */
public final class FragmentLoginListBinding implements ViewBinding {
  /**
   * Held as CoordinatorLayout so getRoot can return it without a cast; bind is where the cast from
   * View happens.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialTextView WelcomeText;

  @NonNull
  public final RecyclerView accountRv;

  @NonNull
  public final ProgressBar loginProgressBar;

  @NonNull
  public final MaterialTextView loginStatus;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentLoginListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialTextView WelcomeText, @NonNull RecyclerView accountRv,
      @NonNull ProgressBar loginProgressBar, @NonNull MaterialTextView loginStatus,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.WelcomeText = WelcomeText;
    this.accountRv = accountRv;
    this.loginProgressBar = loginProgressBar;
    this.loginStatus = loginStatus;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only; the inflater never attaches, leaving the decision to
    // attachToParent below, which needs a non-null parent when true.
    View root = inflater.inflate(R.layout.fragment_login_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.WelcomeText;
      MaterialTextView WelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (WelcomeText == null) {
        break missingId;
      }

      id = R.id.accountRv;
      RecyclerView accountRv = ViewBindings.findChildViewById(rootView, id);
      if (accountRv == null) {
        break missingId;
      }

      // loginProgressBar is the third lookup; if it is missing, the two earlier views are
      // discarded and the exception reports R.id.loginProgressBar.
      id = R.id.loginProgressBar;
      ProgressBar loginProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loginProgressBar == null) {
        break missingId;
      }

      id = R.id.loginStatus;
      MaterialTextView loginStatus = ViewBindings.findChildViewById(rootView, id);
      if (loginStatus == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // A root that is not a CoordinatorLayout passes all lookups but fails this cast with
      // ClassCastException, so bind accepts only that root type.
      return new FragmentLoginListBinding((CoordinatorLayout) rootView, WelcomeText, accountRv,
          loginProgressBar, loginStatus, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message uses getResourceName, so it reads like package:id/loginStatus when loginStatus
    // is the first absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
