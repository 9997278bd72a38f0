/*
 * Exposes the fragment_get_pro_fragment views as typed fields: two text views, a MaterialButton, a
 * ProgressBar and a RecyclerView. Inflation flows through inflate into bind, which resolves each
 * id under the ConstraintLayout root and constructs the binding only when all five are present, so
 * callers never null-check these fields.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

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
 * Typed handles to WelcomeText, buyCanary, buyProgress, recyclerView and trialText of
 * fragment_get_pro_fragment under a ConstraintLayout root.
 */
public final class FragmentGetProFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView WelcomeText;

  @NonNull
  public final MaterialButton buyCanary;

  /**
   * buyProgress is a plain ProgressBar; the lookup below is typed the same way, so a different
   * widget class under that id fails with ClassCastException at the assignment rather than as a
   * missing view.
   */
  @NonNull
  public final ProgressBar buyProgress;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialTextView trialText;

  private FragmentGetProFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView WelcomeText, @NonNull MaterialButton buyCanary,
      @NonNull ProgressBar buyProgress, @NonNull RecyclerView recyclerView,
      @NonNull MaterialTextView trialText) {
    this.rootView = rootView;
    this.WelcomeText = WelcomeText;
    this.buyCanary = buyCanary;
    this.buyProgress = buyProgress;
    this.recyclerView = recyclerView;
    this.trialText = trialText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGetProFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGetProFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for layout parameters; attaching is deferred to the branch
    // below so the root is added at most once.
    View root = inflater.inflate(R.layout.fragment_get_pro_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGetProFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookup order is WelcomeText, buyCanary, buyProgress, recyclerView, trialText; each step
      // overwrites id before searching, so a break leaves the failing id behind.
      id = R.id.WelcomeText;
      MaterialTextView WelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (WelcomeText == null) {
        break missingId;
      }

      id = R.id.buyCanary;
      MaterialButton buyCanary = ViewBindings.findChildViewById(rootView, id);
      if (buyCanary == null) {
        break missingId;
      }

      id = R.id.buyProgress;
      ProgressBar buyProgress = ViewBindings.findChildViewById(rootView, id);
      if (buyProgress == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.trialText;
      MaterialTextView trialText = ViewBindings.findChildViewById(rootView, id);
      if (trialText == null) {
        break missingId;
      }

      // Reaching this return means all five views were found; the root cast requires the layout's
      // top element to be a ConstraintLayout.
      return new FragmentGetProFragmentBinding((ConstraintLayout) rootView, WelcomeText, buyCanary,
          buyProgress, recyclerView, trialText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if buyProgress is absent, the first two lookups succeed, the third breaks out,
    // and the message names id/buyProgress.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
