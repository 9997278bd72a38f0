/*
 * Binds the feature footer layout: a mockup image, a try-now button and a VideoView inside a root
 * ConstraintLayout. inflate builds the tree and passes the root to bind. bind resolves the three
 * children by id once into public final fields and throws a NullPointerException naming the first
 * id not found.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.dallelin.android.R;

public final class ViewHolderFeatureFooterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView mockup;

  @NonNull
  public final MaterialButton tryNow;

  @NonNull
  public final VideoView videoView;

  private ViewHolderFeatureFooterBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView mockup, @NonNull MaterialButton tryNow, @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.mockup = mockup;
    this.tryNow = tryNow;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderFeatureFooterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderFeatureFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; a non-null parent only supplies layout params before the
    // optional addView.
    View root = inflater.inflate(R.layout.view_holder_feature_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderFeatureFooterBinding bind(@NonNull View rootView) {
    int id;
    // The order is mockup, try_now, videoView. id is set before each lookup, so a break carries
    // the missing view's id to the message.
    missingId: {
      id = R.id.mockup;
      ImageView mockup = ViewBindings.findChildViewById(rootView, id);
      if (mockup == null) {
        break missingId;
      }

      id = R.id.try_now;
      MaterialButton tryNow = ViewBindings.findChildViewById(rootView, id);
      if (tryNow == null) {
        break missingId;
      }

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // Reached only when all three views were found; the root must be a ConstraintLayout or the
      // cast throws.
      return new ViewHolderFeatureFooterBinding((ConstraintLayout) rootView, mockup, tryNow,
          videoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
