/*
 * Binds the fragment_new_signature layout. inflate creates the view tree, and bind finds the
 * editing toolbar row, the horizontal scroll container and the list by id, then wraps them
 * together with the ConstraintLayout root. A missing view stops binding with a
 * NullPointerException that names the resource of the first id not found.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

public final class FragmentNewSignatureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout editToolbar;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  @NonNull
  public final RecyclerView recyclerview;

  private FragmentNewSignatureBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout editToolbar, @NonNull HorizontalScrollView horizontalScrollView,
      @NonNull RecyclerView recyclerview) {
    this.rootView = rootView;
    this.editToolbar = editToolbar;
    this.horizontalScrollView = horizontalScrollView;
    this.recyclerview = recyclerview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNewSignatureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewSignatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout parameters here. Attaching happens through addView, which needs
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_new_signature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewSignatureBinding bind(@NonNull View rootView) {
    // Set before each lookup, so the error after the block reports the id whose lookup came back
    // null.
    int id;
    missingId: {
      id = R.id.editToolbar;
      LinearLayout editToolbar = ViewBindings.findChildViewById(rootView, id);
      if (editToolbar == null) {
        break missingId;
      }

      id = R.id.horizontalScrollView;
      HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      // Views are checked in field order; the first absent one ends binding, and views after it
      // are never looked up.
      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other type throws a
      // ClassCastException instead of the missing-view error.
      return new FragmentNewSignatureBinding((ConstraintLayout) rootView, editToolbar,
          horizontalScrollView, recyclerview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
