/*
 * Binds the fragment_auto_recipient layout, rooted in a CoordinatorLayout, to a holder for three
 * radio buttons, a floating action button, a list and a toolbar. inflate produces the tree and
 * hands its root to bind, which resolves the six views one after another in a fixed order. The
 * first lookup that returns null stops the sequence and becomes an exception naming that id. The
 * holder is built only when all six are found.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.dallelin.android.R;

public final class FragmentAutoRecipientBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RadioButton bccButton;

  @NonNull
  public final RadioButton ccButton;

  @NonNull
  public final FloatingActionButton floatingActionButton;

  @NonNull
  public final RadioButton noneButton;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Three parameters are RadioButton, so swapping bccButton, ccButton or noneButton in a call
   * still compiles; the arguments must follow this exact order.
   */
  private FragmentAutoRecipientBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RadioButton bccButton, @NonNull RadioButton ccButton,
      @NonNull FloatingActionButton floatingActionButton, @NonNull RadioButton noneButton,
      @NonNull RecyclerView recyclerview, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.bccButton = bccButton;
    this.ccButton = ccButton;
    this.floatingActionButton = floatingActionButton;
    this.noneButton = noneButton;
    this.recyclerview = recyclerview;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAutoRecipientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAutoRecipientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_auto_recipient, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAutoRecipientBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bcc_button;
      RadioButton bccButton = ViewBindings.findChildViewById(rootView, id);
      if (bccButton == null) {
        break missingId;
      }

      id = R.id.cc_button;
      RadioButton ccButton = ViewBindings.findChildViewById(rootView, id);
      if (ccButton == null) {
        break missingId;
      }

      id = R.id.floating_action_button;
      // The looked-up view must be a FloatingActionButton; a view of another class under this id
      // throws ClassCastException at this assignment.
      FloatingActionButton floatingActionButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButton == null) {
        break missingId;
      }

      id = R.id.none_button;
      RadioButton noneButton = ViewBindings.findChildViewById(rootView, id);
      if (noneButton == null) {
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

      // Requires the root to be a CoordinatorLayout; the same layout with another root type would
      // fail this cast.
      return new FragmentAutoRecipientBinding((CoordinatorLayout) rootView, bccButton, ccButton,
          floatingActionButton, noneButton, recyclerview, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
