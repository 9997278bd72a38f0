/*
 * Binds the view_holder_new_snippet layout, whose only required child is a CCSnippetWebView held
 * in the webview field under a ConstraintLayout root. Inflation and binding follow one path:
 * inflate builds the views, and bind checks for the web view and wraps it with the root.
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

import core.webviews.CCSnippetWebView;

import io.dallelin.android.R;

public final class ViewHolderNewSnippetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CCSnippetWebView webview;

  private ViewHolderNewSnippetBinding(@NonNull ConstraintLayout rootView,
      @NonNull CCSnippetWebView webview) {
    this.rootView = rootView;
    this.webview = webview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderNewSnippetBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderNewSnippetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets it shape the root's layout params, while false keeps the inflater from
    // attaching; addView below attaches only on request.
    View root = inflater.inflate(R.layout.view_holder_new_snippet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderNewSnippetBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to report its resource name below.
    int id;
    missingId: {
      id = R.id.webview;
      CCSnippetWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new ViewHolderNewSnippetBinding((ConstraintLayout) rootView, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
