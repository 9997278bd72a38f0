/*
 * Provides typed access to the fragment_get_started layout: a welcome text, two MaterialButtons
 * (btnContinue and oldUser) and a RecyclerView under a ConstraintLayout root. The inflate
 * overloads create the tree and pass its root to bind. bind finds the four children in order and
 * builds the binding, or throws naming the first id it could not find.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * Typed handles to WelcomeText, btnContinue, oldUser and recyclerView of fragment_get_started under
 * a ConstraintLayout root.
 */
public final class FragmentGetStartedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView WelcomeText;

  @NonNull
  public final MaterialButton btnContinue;

  /**
   * oldUser and btnContinue share the MaterialButton type, so the constructor and bind must keep
   * them in the same positions to avoid swapping the two buttons.
   */
  @NonNull
  public final MaterialButton oldUser;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentGetStartedBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView WelcomeText, @NonNull MaterialButton btnContinue,
      @NonNull MaterialButton oldUser, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.WelcomeText = WelcomeText;
    this.btnContinue = btnContinue;
    this.oldUser = oldUser;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGetStartedBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root is returned detached and without parent-derived
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGetStartedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_get_started, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGetStartedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.WelcomeText;
      MaterialTextView WelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (WelcomeText == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      // Reached only after WelcomeText and btnContinue resolved; a missing oldUser breaks with id
      // equal to R.id.oldUser.
      id = R.id.oldUser;
      MaterialButton oldUser = ViewBindings.findChildViewById(rootView, id);
      if (oldUser == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentGetStartedBinding((ConstraintLayout) rootView, WelcomeText, btnContinue,
          oldUser, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown NullPointerException carries the resolved resource name, so the message
    // identifies the absent view, for example one ending in id/recyclerView.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
