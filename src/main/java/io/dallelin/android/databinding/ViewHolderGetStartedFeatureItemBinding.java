/*
 * Binds view_holder_get_started_feature_item to an object holding a LinearLayout root, two
 * MaterialTextViews and an ImageView. inflate creates the tree and calls bind, which confirms all
 * three children before constructing; the resulting fields are final and set once.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * Typed handles to featureDescription, featureIcon and featureTitle of
 * view_holder_get_started_feature_item under a LinearLayout root.
 */
public final class ViewHolderGetStartedFeatureItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialTextView featureDescription;

  @NonNull
  public final ImageView featureIcon;

  @NonNull
  public final MaterialTextView featureTitle;

  /**
   * Assignment only; callers receive views that bind already found.
   */
  private ViewHolderGetStartedFeatureItemBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView featureDescription, @NonNull ImageView featureIcon,
      @NonNull MaterialTextView featureTitle) {
    this.rootView = rootView;
    this.featureDescription = featureDescription;
    this.featureIcon = featureIcon;
    this.featureTitle = featureTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderGetStartedFeatureItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent with attachToParent false gives the tree parent-based layout params and
   * leaves attaching it to the caller.
   */
  @NonNull
  public static ViewHolderGetStartedFeatureItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_holder_get_started_feature_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups go featureDescription, featureIcon, featureTitle. If the icon is missing, the
   * description lookup passes, id becomes R.id.featureIcon, and the break fires, so featureTitle
   * is never searched even if it is also missing.
   */
  @NonNull
  public static ViewHolderGetStartedFeatureItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.featureDescription;
      MaterialTextView featureDescription = ViewBindings.findChildViewById(rootView, id);
      if (featureDescription == null) {
        break missingId;
      }

      id = R.id.featureIcon;
      ImageView featureIcon = ViewBindings.findChildViewById(rootView, id);
      if (featureIcon == null) {
        break missingId;
      }

      id = R.id.featureTitle;
      MaterialTextView featureTitle = ViewBindings.findChildViewById(rootView, id);
      if (featureTitle == null) {
        break missingId;
      }

      return new ViewHolderGetStartedFeatureItemBinding((LinearLayout) rootView, featureDescription,
          featureIcon, featureTitle);
    }
    // Reached only through a break; success returns from inside the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
