/*
 * Binds the widget__emails layout, a LinearLayout holding two ImageViews, a TextView and a
 * ListView, to typed fields. Callers either inflate through the overloads, which pass the new tree
 * to bind, or call bind on a view they already have. bind resolves the four children in order,
 * compose, inbox, test_text, then widgetListView. It stops at the first id it cannot find and
 * reports that id's resource name in a NullPointerException.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

public final class WidgetEmailsBinding implements ViewBinding {
  /**
   * Typed as LinearLayout, so bind requires the layout's root to be one, and getRoot returns it
   * with that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView compose;

  @NonNull
  public final ImageView inbox;

  @NonNull
  public final TextView testText;

  @NonNull
  public final ListView widgetListView;

  private WidgetEmailsBinding(@NonNull LinearLayout rootView, @NonNull ImageView compose,
      @NonNull ImageView inbox, @NonNull TextView testText, @NonNull ListView widgetListView) {
    this.rootView = rootView;
    this.compose = compose;
    this.inbox = inbox;
    this.testText = testText;
    this.widgetListView = widgetListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetEmailsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetEmailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget__emails, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetEmailsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.compose;
      ImageView compose = ViewBindings.findChildViewById(rootView, id);
      if (compose == null) {
        break missingId;
      }

      id = R.id.inbox;
      ImageView inbox = ViewBindings.findChildViewById(rootView, id);
      if (inbox == null) {
        break missingId;
      }

      id = R.id.test_text;
      TextView testText = ViewBindings.findChildViewById(rootView, id);
      if (testText == null) {
        break missingId;
      }

      id = R.id.widgetListView;
      ListView widgetListView = ViewBindings.findChildViewById(rootView, id);
      if (widgetListView == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; the cast throws ClassCastException if the root
      // is not a LinearLayout.
      return new WidgetEmailsBinding((LinearLayout) rootView, compose, inbox, testText,
          widgetListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
