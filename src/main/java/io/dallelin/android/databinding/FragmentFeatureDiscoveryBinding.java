/*
 * Binds the fragment_feature_discovery layout: a ConstraintLayout root containing a RecyclerView
 * at recyclerview and a MaterialToolbar at toolBar. Both inflate paths end in bind, which returns
 * a binding only when both views are found. Otherwise bind throws NullPointerException naming the
 * first missing id, checking recyclerview before toolBar.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import io.dallelin.android.R;

public final class FragmentFeatureDiscoveryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerview;

  /**
   * Looked up by R.id.toolBar; renaming that id in the layout without changing bind makes every
   * bind call fail.
   */
  @NonNull
  public final MaterialToolbar toolBar;

  private FragmentFeatureDiscoveryBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerview, @NonNull MaterialToolbar toolBar) {
    this.rootView = rootView;
    this.recyclerview = recyclerview;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeatureDiscoveryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeatureDiscoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_feature_discovery, parent, false);
    // Requesting attachment with a null parent throws NullPointerException here, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeatureDiscoveryBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup
    // and its id is reported in the exception.
    int id;
    missingId: {
      id = R.id.recyclerview;
      // If several descendants share the recyclerview id, the first match found by the search is
      // the one bound.
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.toolBar;
      MaterialToolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed; otherwise ClassCastException
      // follows both successful lookups.
      return new FragmentFeatureDiscoveryBinding((ConstraintLayout) rootView, recyclerview, toolBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
