/*
 * Binds a layout with a root LinearLayout, an avatar image and a text view, exposing each as a
 * final field. inflate builds the tree and passes it to bind. bind resolves avatar, casts the root
 * to fill layout, and then resolves text_view. A missing child ends the process with a
 * NullPointerException naming that child's resource.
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

import com.google.android.material.imageview.ShapeableImageView;

import io.dallelin.android.R;

public final class ViewHolderCopilotDashboardAnswerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView avatar;

  /**
   * This is rootView under another name, filled by casting the root rather than by an ID search.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView textView;

  private ViewHolderCopilotDashboardAnswerBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView avatar, @NonNull LinearLayout layout, @NonNull TextView textView) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.layout = layout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderCopilotDashboardAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderCopilotDashboardAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The root is added below, and only on request.
    View root = inflater.inflate(R.layout.view_holder_copilot_dashboard_answer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderCopilotDashboardAnswerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; on a miss, id holds the missing view's ID.
    int id;
    missingId: {
      // avatar is looked up before the cast, so if avatar is missing its ID is reported whatever
      // type the root has.
      id = R.id.avatar;
      ShapeableImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this throws ClassCastException after avatar was found
      // and before text_view is checked.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.text_view;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ViewHolderCopilotDashboardAnswerBinding((LinearLayout) rootView, avatar, layout,
          textView);
    }
    // id is always the ID from the last assignment before the break, for example text_view when
    // only that child is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
