/*
 * Gives direct references to the error row's message text, acknowledge button and image. inflate
 * builds the tree from the layout resource without attaching it during inflation, adds it to the
 * parent when asked, and then calls bind. bind resolves the three children by id and throws if any
 * is absent.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.dallelin.android.R;

public final class ViewHolderCopilotErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView error;

  @NonNull
  public final MaterialButton gotIt;

  @NonNull
  public final ImageView imageView;

  private ViewHolderCopilotErrorBinding(@NonNull ConstraintLayout rootView, @NonNull TextView error,
      @NonNull MaterialButton gotIt, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.error = error;
    this.gotIt = gotIt;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the returned view the layout root; parent, if given, only shapes
    // layout params and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_copilot_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotErrorBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id left at that view, so the exception names the first
    // missing one, in the order error, got_it, imageView.
    missingId: {
      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.got_it;
      MaterialButton gotIt = ViewBindings.findChildViewById(rootView, id);
      if (gotIt == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed, so a wrong root type shows up as
      // ClassCastException only when every child was found.
      return new ViewHolderCopilotErrorBinding((ConstraintLayout) rootView, error, gotIt,
          imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
