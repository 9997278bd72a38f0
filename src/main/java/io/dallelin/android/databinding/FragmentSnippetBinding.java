/*
 * Binds fragment_snippet into typed fields for a RecyclerView, a MaterialSwitch and a
 * MaterialToolbar beneath a ConstraintLayout root. Every instance comes from bind, reached
 * directly or through inflate, which resolves the three ids in order and throws for the first one
 * it cannot find.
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
import com.google.android.material.materialswitch.MaterialSwitch;

import io.dallelin.android.R;

/**
 * Typed handles to recyclerview, switchMaterial and toolbar of fragment_snippet under a
 * ConstraintLayout root.
 */
public final class FragmentSnippetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerview;

  /**
   * Guaranteed present, since bind constructs only after this lookup returned non-null.
   */
  @NonNull
  public final MaterialSwitch switchMaterial;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentSnippetBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerview, @NonNull MaterialSwitch switchMaterial,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.recyclerview = recyclerview;
    this.switchMaterial = switchMaterial;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSnippetBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces an unattached binding; callers place getRoot() themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSnippetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root, which bind requires;
    // attaching is done by the following lines.
    View root = inflater.inflate(R.layout.fragment_snippet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSnippetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if recyclerview exists but switchMaterial does not, the second break fires with id
    // equal to R.id.switchMaterial, and toolbar is never looked up.
    missingId: {
      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.switchMaterial;
      MaterialSwitch switchMaterial = ViewBindings.findChildViewById(rootView, id);
      if (switchMaterial == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast succeeds only when rootView is a ConstraintLayout; otherwise it throws
      // ClassCastException.
      return new FragmentSnippetBinding((ConstraintLayout) rootView, recyclerview, switchMaterial,
          toolbar);
    }
    // getResourceName converts id into the "package:type/entry" form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
