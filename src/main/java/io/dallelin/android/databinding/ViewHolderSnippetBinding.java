/*
 * Binds a ConstraintLayout-rooted layout holding a CCWebView and a MaterialTextView overlay. bind
 * looks up webViewOverlay and then webview and throws a NullPointerException naming the first
 * absent id. The inflate overloads create the view and end in bind.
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

import core.webviews.CCWebView;

import io.dallelin.android.R;

public final class ViewHolderSnippetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView webViewOverlay;

  @NonNull
  public final CCWebView webview;

  private ViewHolderSnippetBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView webViewOverlay, @NonNull CCWebView webview) {
    this.rootView = rootView;
    this.webViewOverlay = webViewOverlay;
    this.webview = webview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderSnippetBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the view is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSnippetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params; attaching is done by addView, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_snippet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSnippetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The overlay is checked before the web view, so if both are missing only webViewOverlay
      // appears in the message.
      MaterialTextView webViewOverlay = ViewBindings.findChildViewById(rootView, R.id.webViewOverlay);
      if (webViewOverlay == null) {
        id = R.id.webViewOverlay;
        break missingId;
      }
      CCWebView webview = ViewBindings.findChildViewById(rootView, R.id.webview);
      if (webview == null) {
        id = R.id.webview;
        break missingId;
      }
      // The root is cast only after both lookups succeed; a root of another type fails here with
      // ClassCastException.
      return new ViewHolderSnippetBinding((ConstraintLayout) rootView, webViewOverlay, webview);
    }
    // The recorded id is turned into its resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
