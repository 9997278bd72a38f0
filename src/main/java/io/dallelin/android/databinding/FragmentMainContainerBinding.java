/*
 * Binds the fragment_main_container layout into one object holding its root and two required
 * children. Both inflate overloads finish in bind, which looks the children up by id in a fixed
 * order and either builds the instance or throws for the first id it cannot find.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.dallelin.android.R;

/**
 * Typed handles to bottomNavToolbar and mainNewFrameLayout of fragment_main_container under a
 * ConstraintLayout root.
 */
public final class FragmentMainContainerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Non-null in every instance, because the private constructor is called only from bind, after
   * both lookups succeed.
   */
  @NonNull
  public final BottomNavigationView bottomNavToolbar;

  @NonNull
  public final FrameLayout mainNewFrameLayout;

  private FragmentMainContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNavToolbar, @NonNull FrameLayout mainNewFrameLayout) {
    this.rootView = rootView;
    this.bottomNavToolbar = bottomNavToolbar;
    this.mainNewFrameLayout = mainNewFrameLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always passed as false so that the inflated root comes back instead of the parent;
    // the parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_main_container, parent, false);
    // parent must be non-null on this path, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainContainerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If bottom_nav_toolbar is found but mainNewFrameLayout is not, id ends as
    // R.id.mainNewFrameLayout and that name is reported.
    missingId: {
      id = R.id.bottom_nav_toolbar;
      BottomNavigationView bottomNavToolbar = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavToolbar == null) {
        break missingId;
      }

      id = R.id.mainNewFrameLayout;
      FrameLayout mainNewFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainNewFrameLayout == null) {
        break missingId;
      }

      return new FragmentMainContainerBinding((ConstraintLayout) rootView, bottomNavToolbar,
          mainNewFrameLayout);
    }
    // Turns the integer id into its "package:type/entry" resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
