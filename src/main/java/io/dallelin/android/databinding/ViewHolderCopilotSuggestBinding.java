/*
 * Holds the suggestion row's root, title and body text views. inflate builds the tree from the
 * layout resource and passes it to bind. bind wraps the root and finds the two text views by id,
 * throwing with the resource name of the first one missing.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderCopilotSuggestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final MaterialTextView textTitle;

  @NonNull
  public final TextView textView;

  private ViewHolderCopilotSuggestBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layout, @NonNull MaterialTextView textTitle,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.layout = layout;
    this.textTitle = textTitle;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotSuggestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotSuggestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the row root rather than the parent because attaching happens afterwards through
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_copilot_suggest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotSuggestBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root cast runs before id is assigned; this compiles because the cast cannot reach the
      // break, and layout ends up the same object as rootView.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.textTitle;
      MaterialTextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.text_view;
      // If text_view is missing, id is R.id.text_view at the break and the message names it;
      // textTitle has already been found by then.
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ViewHolderCopilotSuggestBinding((LinearLayout) rootView, layout, textTitle,
          textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
