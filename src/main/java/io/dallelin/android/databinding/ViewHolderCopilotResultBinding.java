/*
 * Binds the result row: an animation, an editable field with its own layout, and a selectable
 * result text. inflate creates the tree from the layout resource, attaches it by hand if asked,
 * and hands it to bind. bind looks up four children by id and wraps the root. rootLayout is the
 * root itself, so getRoot and rootLayout return the same LinearLayout.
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

import core.classes.views.CCSelectableTextView;

import io.dallelin.android.R;
import io.dallelin.android.views.CCTextInputEditText;

public final class ViewHolderCopilotResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LottieAnimationView animation;

  @NonNull
  public final CCTextInputEditText editText;

  @NonNull
  public final LinearLayout editTextLayout;

  @NonNull
  public final CCSelectableTextView result;

  @NonNull
  public final LinearLayout rootLayout;

  private ViewHolderCopilotResultBinding(@NonNull LinearLayout rootView,
      @NonNull LottieAnimationView animation, @NonNull CCTextInputEditText editText,
      @NonNull LinearLayout editTextLayout, @NonNull CCSelectableTextView result,
      @NonNull LinearLayout rootLayout) {
    this.rootView = rootView;
    this.animation = animation;
    this.editText = editText;
    this.editTextLayout = editTextLayout;
    this.result = result;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView so the returned view is the row root; with attachToParent true
    // a null parent is not allowed.
    View root = inflater.inflate(R.layout.view_holder_copilot_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotResultBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run animation, editText, editTextLayout, result; the first null breaks out with id
    // still naming it, so only that view is reported.
    missingId: {
      id = R.id.animation;
      LottieAnimationView animation = ViewBindings.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      id = R.id.editText;
      // findChildViewById is generic, so the cast to CCTextInputEditText happens at this
      // assignment; a view of another class under this id throws ClassCastException rather than
      // being reported missing.
      CCTextInputEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.editTextLayout;
      LinearLayout editTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (editTextLayout == null) {
        break missingId;
      }

      id = R.id.result;
      CCSelectableTextView result = ViewBindings.findChildViewById(rootView, id);
      if (result == null) {
        break missingId;
      }

      // Filled by casting the root after the four lookups, not by findChildViewById, so it can
      // never be reported missing; a root of another type throws ClassCastException.
      LinearLayout rootLayout = (LinearLayout) rootView;

      return new ViewHolderCopilotResultBinding((LinearLayout) rootView, animation, editText,
          editTextLayout, result, rootLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
