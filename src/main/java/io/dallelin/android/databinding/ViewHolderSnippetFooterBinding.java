/*
 * Binds a ConstraintLayout-rooted layout with a single MaterialTextView under the textInfo id. The
 * inflate overloads produce the view and hand it to bind, which requires that child or throws with
 * its resource name.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderSnippetFooterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView textInfo;

  private ViewHolderSnippetFooterBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView textInfo) {
    this.rootView = rootView;
    this.textInfo = textInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderSnippetFooterBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the view stays detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSnippetFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachToParent true requires a non-null parent for
    // the addView call.
    View root = inflater.inflate(R.layout.view_holder_snippet_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSnippetFooterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only required child, so its absence is the only path to the exception after the block.
      MaterialTextView textInfo = ViewBindings.findChildViewById(rootView, R.id.textInfo);
      if (textInfo == null) {
        id = R.id.textInfo;
        break missingId;
      }
      // The root cast follows the lookup, so a root of the wrong type with the child present
      // throws ClassCastException here.
      return new ViewHolderSnippetFooterBinding((ConstraintLayout) rootView, textInfo);
    }
    // Converts the id to its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
