/*
 * Binds the text-entry row's animation and edit field to typed references. inflate builds the tree
 * from the layout resource, attaches it to parent when asked, and calls bind, which requires both
 * children below the root.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import io.dallelin.android.R;
import io.dallelin.android.views.CCTextInputEditText;

public final class ViewHolderCopilotTextViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LottieAnimationView animation;

  @NonNull
  public final CCTextInputEditText editText;

  private ViewHolderCopilotTextViewBinding(@NonNull LinearLayout rootView,
      @NonNull LottieAnimationView animation, @NonNull CCTextInputEditText editText) {
    this.rootView = rootView;
    this.animation = animation;
    this.editText = editText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotTextViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotTextViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false so inflate returns the row root itself; addView then attaches it, and
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_copilot_text_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotTextViewBinding bind(@NonNull View rootView) {
    int id;
    // If animation is missing the break happens before editText is searched, so only animation's
    // resource name appears in the message.
    missingId: {
      id = R.id.animation;
      LottieAnimationView animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      id = R.id.editText;
      CCTextInputEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a LinearLayout throws ClassCastException
      // even when both children were found.
      return new ViewHolderCopilotTextViewBinding((LinearLayout) rootView, animation, editText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
