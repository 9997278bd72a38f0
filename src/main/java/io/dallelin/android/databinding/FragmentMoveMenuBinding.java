/*
 * Binds fragment_move_menu into a holder for its root plus a RecyclerView, a TextInputEditText and
 * a TextInputLayout. inflate passes its root to bind, which checks recyclerview, search and
 * titleDesc in that order. It throws on the first missing one instead of returning a partial
 * holder.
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.dallelin.android.R;

/**
 * Typed handles to recyclerview, search and titleDesc of fragment_move_menu under a
 * ConstraintLayout root.
 */
public final class FragmentMoveMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerview;

  /**
   * Guaranteed non-null like the other public views, because bind throws before construction if
   * any lookup fails.
   */
  @NonNull
  public final TextInputEditText search;

  @NonNull
  public final TextInputLayout titleDesc;

  private FragmentMoveMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerview, @NonNull TextInputEditText search,
      @NonNull TextInputLayout titleDesc) {
    this.rootView = rootView;
    this.recyclerview = recyclerview;
    this.search = search;
    this.titleDesc = titleDesc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMoveMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the caller receives a detached root to add wherever it needs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMoveMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's own root; attachment, when asked for,
    // happens on the next lines.
    View root = inflater.inflate(R.layout.fragment_move_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMoveMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: with recyclerview and search present but titleDesc absent, the third check breaks
    // out with id set to R.id.titleDesc.
    missingId: {
      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputEditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.titleDesc;
      TextInputLayout titleDesc = ViewBindings.findChildViewById(rootView, id);
      if (titleDesc == null) {
        break missingId;
      }

      // The cast requires the bound view to be a ConstraintLayout; any other root type fails here
      // with ClassCastException.
      return new FragmentMoveMenuBinding((ConstraintLayout) rootView, recyclerview, search,
          titleDesc);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
