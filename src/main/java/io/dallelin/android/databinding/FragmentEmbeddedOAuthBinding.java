/*
 * Wraps the fragment_embedded_o_auth layout, giving typed access to its FrameLayout root, a
 * FrameLayout at progressBarHolder and a WebView at webview. Both inflate overloads end in bind,
 * which looks up the two views in that order and only then builds the binding. As a result, both
 * public fields are non-null on any instance.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

public final class FragmentEmbeddedOAuthBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout progressBarHolder;

  @NonNull
  public final WebView webview;

  private FragmentEmbeddedOAuthBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout progressBarHolder, @NonNull WebView webview) {
    this.rootView = rootView;
    this.progressBarHolder = progressBarHolder;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEmbeddedOAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEmbeddedOAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false and attaches by hand, so the root is added to
    // parent only after inflation and before bind runs; a null parent with attachToParent true
    // throws at addView.
    View root = inflater.inflate(R.layout.fragment_embedded_o_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEmbeddedOAuthBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the lookup
    // and its id is reported in the exception.
    int id;
    missingId: {
      // progressBarHolder is checked before webview, so when both are absent the exception names
      // progressBarHolder.
      id = R.id.progressBarHolder;
      FrameLayout progressBarHolder = ViewBindings.findChildViewById(rootView, id);
      if (progressBarHolder == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a FrameLayout; any other root type throws
      // ClassCastException once both lookups have succeeded.
      return new FragmentEmbeddedOAuthBinding((FrameLayout) rootView, progressBarHolder, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
