/*
 * Binds a layout made of a root LinearLayout and one text view, and exposes the root twice: as
 * rootView and as layout. inflate builds the tree and calls bind. bind casts the root first, then
 * requires text_view and throws with its resource name if it is absent.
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

import io.dallelin.android.R;

public final class ViewHolderCopilotDashboardReplyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView textView;

  private ViewHolderCopilotDashboardReplyBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layout, @NonNull TextView textView) {
    this.rootView = rootView;
    this.layout = layout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotDashboardReplyBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false. The root is returned unattached, and the layout_ attributes
    // on its XML element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotDashboardReplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params. Attachment happens below when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_copilot_dashboard_reply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotDashboardReplyBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // The cast comes before the lookup, so a root of another type throws ClassCastException
      // before text_view is ever searched for.
      LinearLayout layout = (LinearLayout) rootView;

      // text_view is the only child looked up, so any exception thrown here always names it.
      id = R.id.text_view;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, which gives the same object that is
      // stored in layout.
      return new ViewHolderCopilotDashboardReplyBinding((LinearLayout) rootView, layout, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
