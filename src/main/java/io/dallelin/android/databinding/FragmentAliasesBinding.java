/*
 * Binds the fragment_aliases layout to a holder for its list and title. The single-argument
 * inflate forwards with no parent, and the three-argument inflate builds and optionally attaches
 * the tree. bind resolves both views before returning the holder, so every path fails the same way
 * when a view is absent.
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

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class FragmentAliasesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView aliasRv;

  @NonNull
  public final MaterialTextView title;

  private FragmentAliasesBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView aliasRv, @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.aliasRv = aliasRv;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAliasesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAliasesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_aliases, parent, false);
    if (attachToParent) {
      // Attaching happens before bind runs, so if bind then throws, the root stays in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAliasesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.alias_rv;
      RecyclerView aliasRv = ViewBindings.findChildViewById(rootView, id);
      if (aliasRv == null) {
        break missingId;
      }

      // Looked up after aliasRv, so it is reported only when the list was found.
      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragmentAliasesBinding((ConstraintLayout) rootView, aliasRv, title);
    }
    // For example, a missing title makes this return a name like package:id/title, which the
    // message then appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
