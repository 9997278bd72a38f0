/*
 * Binds the views of view_holder_widget_email into final public fields, created through inflate or
 * from an existing root through bind. bind looks up five children by id and throws
 * NullPointerException naming the first one missing. emailWidgetRoot is the root itself, so it
 * needs no lookup.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.dallelin.android.R;

public final class ViewHolderWidgetEmailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accountColor;

  /**
   * Same object as the private rootView returned by getRoot; bind sets it from a cast, not from an
   * id search.
   */
  @NonNull
  public final LinearLayout emailWidgetRoot;

  @NonNull
  public final LinearLayout folderRoot2;

  @NonNull
  public final ImageView nodeRead;

  @NonNull
  public final TextView nodeSubtitle;

  @NonNull
  public final TextView nodeTime;

  @NonNull
  public final TextView nodeTitle;

  private ViewHolderWidgetEmailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountColor, @NonNull LinearLayout emailWidgetRoot,
      @NonNull LinearLayout folderRoot2, @NonNull ImageView nodeRead,
      @NonNull TextView nodeSubtitle, @NonNull TextView nodeTime, @NonNull TextView nodeTitle) {
    this.rootView = rootView;
    this.accountColor = accountColor;
    this.emailWidgetRoot = emailWidgetRoot;
    this.folderRoot2 = folderRoot2;
    this.nodeRead = nodeRead;
    this.nodeSubtitle = nodeSubtitle;
    this.nodeTime = nodeTime;
    this.nodeTitle = nodeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderWidgetEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderWidgetEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the returned view is the layout root that bind expects;
    // attaching happens below, and a true attachToParent with a null parent fails there with
    // NullPointerException.
    View root = inflater.inflate(R.layout.view_holder_widget_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderWidgetEmailBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // Lookups run in the order written, so when several ids are missing only the first, starting
    // with accountColor, appears in the exception.
    missingId: {
      id = R.id.accountColor;
      LinearLayout accountColor = ViewBindings.findChildViewById(rootView, id);
      if (accountColor == null) {
        break missingId;
      }

      // No id is checked at this step; the cast fails with ClassCastException when bind is given a
      // view that is not a LinearLayout.
      LinearLayout emailWidgetRoot = (LinearLayout) rootView;

      id = R.id.folder_root2;
      LinearLayout folderRoot2 = ViewBindings.findChildViewById(rootView, id);
      if (folderRoot2 == null) {
        break missingId;
      }

      id = R.id.node_read;
      ImageView nodeRead = ViewBindings.findChildViewById(rootView, id);
      if (nodeRead == null) {
        break missingId;
      }

      id = R.id.node_subtitle;
      TextView nodeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (nodeSubtitle == null) {
        break missingId;
      }

      id = R.id.node_time;
      TextView nodeTime = ViewBindings.findChildViewById(rootView, id);
      if (nodeTime == null) {
        break missingId;
      }

      id = R.id.node_title;
      TextView nodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (nodeTitle == null) {
        break missingId;
      }

      return new ViewHolderWidgetEmailBinding((LinearLayout) rootView, accountColor, emailWidgetRoot,
          folderRoot2, nodeRead, nodeSubtitle, nodeTime, nodeTitle);
    }
    // id still holds the lookup that failed, because every lookup assigns it just before
    // searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
