/*
 * Holds typed references to the eleven views of the fragment_feature_completion_fragment layout
 * under a ConstraintLayout root. These are a button, an image, five text views, a
 * ContentLoadingProgressBar, a nested ConstraintLayout, a scroll view and a KonfettiView. Either
 * inflate overload builds the tree and hands it to bind, which looks the views up in a fixed
 * order. bind calls the private constructor only when every view is present, so each public field
 * is non-null on any instance. The fields are final and keep pointing at the same views.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

import nl.dionsegijn.konfetti.KonfettiView;

public final class FragmentFeatureCompletionFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton discoverMore;

  @NonNull
  public final ShapeableImageView featureIcon;

  @NonNull
  public final MaterialTextView featureName;

  @NonNull
  public final MaterialTextView goodJob;

  @NonNull
  public final MaterialTextView percentage;

  @NonNull
  public final MaterialTextView prePhrase;

  @NonNull
  public final ContentLoadingProgressBar progress;

  /**
   * Despite its name, this is a ConstraintLayout found at R.id.progress_bar, distinct from the
   * ContentLoadingProgressBar held in progress at R.id.progress.
   */
  @NonNull
  public final ConstraintLayout progressBar;

  @NonNull
  public final MaterialTextView progressTitle;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final KonfettiView viewKonfetti;

  /**
   * Stores views that bind has already checked, in the same order as bind's lookups; adding a view
   * means updating the fields, this parameter list and bind together.
   */
  private FragmentFeatureCompletionFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton discoverMore, @NonNull ShapeableImageView featureIcon,
      @NonNull MaterialTextView featureName, @NonNull MaterialTextView goodJob,
      @NonNull MaterialTextView percentage, @NonNull MaterialTextView prePhrase,
      @NonNull ContentLoadingProgressBar progress, @NonNull ConstraintLayout progressBar,
      @NonNull MaterialTextView progressTitle, @NonNull ScrollView scrollView,
      @NonNull KonfettiView viewKonfetti) {
    this.rootView = rootView;
    this.discoverMore = discoverMore;
    this.featureIcon = featureIcon;
    this.featureName = featureName;
    this.goodJob = goodJob;
    this.percentage = percentage;
    this.prePhrase = prePhrase;
    this.progress = progress;
    this.progressBar = progressBar;
    this.progressTitle = progressTitle;
    this.scrollView = scrollView;
    this.viewKonfetti = viewKonfetti;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeatureCompletionFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeatureCompletionFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses parent only for layout parameters and never attaches; attaching happens only
    // through addView, and only when requested.
    View root = inflater.inflate(R.layout.fragment_feature_completion_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeatureCompletionFragmentBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup
    // and its id is reported in the exception.
    int id;
    missingId: {
      // The lookups run in a fixed sequence: discover_more, feature_icon, feature_name, and so on
      // through viewKonfetti. The reported id is the first absent one in that sequence.
      id = R.id.discover_more;
      MaterialButton discoverMore = ViewBindings.findChildViewById(rootView, id);
      if (discoverMore == null) {
        break missingId;
      }

      id = R.id.feature_icon;
      ShapeableImageView featureIcon = ViewBindings.findChildViewById(rootView, id);
      if (featureIcon == null) {
        break missingId;
      }

      id = R.id.feature_name;
      MaterialTextView featureName = ViewBindings.findChildViewById(rootView, id);
      if (featureName == null) {
        break missingId;
      }

      id = R.id.good_job;
      MaterialTextView goodJob = ViewBindings.findChildViewById(rootView, id);
      if (goodJob == null) {
        break missingId;
      }

      id = R.id.percentage;
      MaterialTextView percentage = ViewBindings.findChildViewById(rootView, id);
      if (percentage == null) {
        break missingId;
      }

      id = R.id.pre_phrase;
      MaterialTextView prePhrase = ViewBindings.findChildViewById(rootView, id);
      if (prePhrase == null) {
        break missingId;
      }

      id = R.id.progress;
      ContentLoadingProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ConstraintLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_title;
      MaterialTextView progressTitle = ViewBindings.findChildViewById(rootView, id);
      if (progressTitle == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.viewKonfetti;
      // viewKonfetti is checked last, so its absence is reported only after all ten earlier
      // lookups have succeeded.
      KonfettiView viewKonfetti = ViewBindings.findChildViewById(rootView, id);
      if (viewKonfetti == null) {
        break missingId;
      }

      // The root cast runs only after every lookup, so a root of another class shows up as
      // ClassCastException rather than as the missing-view message.
      return new FragmentFeatureCompletionFragmentBinding((ConstraintLayout) rootView, discoverMore,
          featureIcon, featureName, goodJob, percentage, prePhrase, progress, progressBar,
          progressTitle, scrollView, viewKonfetti);
    }
    // getResourceName resolves the failing id through rootView's resources, for example giving a
    // name ending in id/good_job when goodJob was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
