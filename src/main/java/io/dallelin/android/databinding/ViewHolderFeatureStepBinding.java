/*
 * Binds the feature step layout, a ConstraintLayout with one TextView; inflate builds it, and bind
 * looks up that view or throws an exception naming its id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

public final class ViewHolderFeatureStepBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView stepView;

  private ViewHolderFeatureStepBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView stepView) {
    this.rootView = rootView;
    this.stepView = stepView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFeatureStepBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFeatureStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done only by the addView below, never by the inflater.
    View root = inflater.inflate(R.layout.view_holder_feature_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFeatureStepBinding bind(@NonNull View rootView) {
    // With one child there is no labeled block; the absent case throws at once with the resource
    // name of stepView.
    int id = R.id.stepView;
    TextView stepView = ViewBindings.findChildViewById(rootView, id);
    if (stepView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root that is not a ConstraintLayout makes this cast throw ClassCastException.
    return new ViewHolderFeatureStepBinding((ConstraintLayout) rootView, stepView);
  }
}
