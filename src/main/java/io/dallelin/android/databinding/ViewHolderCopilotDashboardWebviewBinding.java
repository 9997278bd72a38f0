/*
 * Holds typed references to the views of one dashboard row layout, so callers avoid repeated
 * lookups. Both inflate overloads build the view tree from the layout resource and hand it to
 * bind, and a caller may also pass an existing root straight to bind. bind finds each required
 * child by id and builds the holder. The object does not change after construction, and rootView
 * and layout point to the same LinearLayout.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

import core.webviews.CCWebView;

import io.dallelin.android.R;

public final class ViewHolderCopilotDashboardWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView actionButton;

  @NonNull
  public final TextView dateDesc;

  @NonNull
  public final LinearLayout fakeview;

  /**
   * Not looked up by id: bind casts the root to fill it, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final RelativeLayout layoutWebview;

  @NonNull
  public final ShapeableImageView moreButton;

  @NonNull
  public final TextView subject;

  @NonNull
  public final CCWebView webview;

  private ViewHolderCopilotDashboardWebviewBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView actionButton, @NonNull TextView dateDesc,
      @NonNull LinearLayout fakeview, @NonNull LinearLayout layout,
      @NonNull RelativeLayout layoutWebview, @NonNull ShapeableImageView moreButton,
      @NonNull TextView subject, @NonNull CCWebView webview) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.dateDesc = dateDesc;
    this.fakeview = fakeview;
    this.layout = layout;
    this.layoutWebview = layoutWebview;
    this.moreButton = moreButton;
    this.subject = subject;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotDashboardWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's XML layout attributes are not turned into layout params, so
    // the caller must supply them when adding the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotDashboardWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build layout params from the parent but
    // still return the row root rather than the parent; addView below attaches it, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_copilot_dashboard_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotDashboardWebviewBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup shares one failure path: a null result breaks out with id still set to that
    // view, e.g. a missing date_desc leaves id at R.id.date_desc and the message names it. Later
    // views are not searched.
    missingId: {
      id = R.id.action_button;
      ShapeableImageView actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.date_desc;
      TextView dateDesc = ViewBindings.findChildViewById(rootView, id);
      if (dateDesc == null) {
        break missingId;
      }

      id = R.id.fakeview;
      LinearLayout fakeview = ViewBindings.findChildViewById(rootView, id);
      if (fakeview == null) {
        break missingId;
      }

      // A cast of the root, not a lookup, so it never breaks out; a root that is not a
      // LinearLayout throws ClassCastException instead.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.layoutWebview;
      RelativeLayout layoutWebview = ViewBindings.findChildViewById(rootView, id);
      if (layoutWebview == null) {
        break missingId;
      }

      id = R.id.more_button;
      ShapeableImageView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.subject;
      TextView subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      id = R.id.webview;
      CCWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new ViewHolderCopilotDashboardWebviewBinding((LinearLayout) rootView, actionButton,
          dateDesc, fakeview, layout, layoutWebview, moreButton, subject, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
