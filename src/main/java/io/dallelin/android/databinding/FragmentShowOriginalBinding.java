/*
 * Inflates the show-original layout and binds its two MaterialButtons, a TextView and a CCWebView
 * alongside the ConstraintLayout root. inflate passes the new root to bind, which finds the four
 * children in the order back, forward, textView, webview. bind builds the binding only when all
 * four exist; otherwise it throws a NullPointerException naming the first missing id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import core.webviews.CCWebView;

import io.dallelin.android.R;

public final class FragmentShowOriginalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton back;

  @NonNull
  public final MaterialButton forward;

  @NonNull
  public final TextView textView;

  @NonNull
  public final CCWebView webview;

  private FragmentShowOriginalBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton back, @NonNull MaterialButton forward, @NonNull TextView textView,
      @NonNull CCWebView webview) {
    this.rootView = rootView;
    this.back = back;
    this.forward = forward;
    this.textView = textView;
    this.webview = webview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShowOriginalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShowOriginalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so root is the layout's own view. Setting attachToParent to true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_show_original, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShowOriginalBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.back;
      MaterialButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.forward;
      MaterialButton forward = ViewBindings.findChildViewById(rootView, id);
      if (forward == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // webview is found last, so its id is reported only when back, forward and textView are all
      // present.
      id = R.id.webview;
      CCWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The cast follows all four lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException rather than the missing-view message.
      return new FragmentShowOriginalBinding((ConstraintLayout) rootView, back, forward, textView,
          webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, with id holding the first view whose lookup returned null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
