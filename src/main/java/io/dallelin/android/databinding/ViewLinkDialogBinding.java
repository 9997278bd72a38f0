/*
 * Holds the five named child views of view_link_dialog plus its ConstraintLayout root, created
 * through inflate or bind. bind resolves the children by id in the order label, link, linkDesc,
 * title, titleDesc, and throws NullPointerException naming the first one absent. Otherwise every
 * field is non-null and final.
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

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;
import io.dallelin.android.views.CCTextInputEditText;

public final class ViewLinkDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView label;

  @NonNull
  public final CCTextInputEditText link;

  @NonNull
  public final TextInputLayout linkDesc;

  @NonNull
  public final CCTextInputEditText title;

  @NonNull
  public final TextInputLayout titleDesc;

  /**
   * link and title share the CCTextInputEditText type, as do linkDesc and titleDesc with
   * TextInputLayout, so swapping same-typed arguments here would compile and bind the wrong field.
   */
  private ViewLinkDialogBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialTextView label,
      @NonNull CCTextInputEditText link, @NonNull TextInputLayout linkDesc,
      @NonNull CCTextInputEditText title, @NonNull TextInputLayout titleDesc) {
    this.rootView = rootView;
    this.label = label;
    this.link = link;
    this.linkDesc = linkDesc;
    this.title = title;
    this.titleDesc = titleDesc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLinkDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLinkDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so bind gets the layout root, then adds it by hand; parent must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_link_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLinkDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.label;
      MaterialTextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.link;
      // If a view with the link id exists but is not a CCTextInputEditText, the generic assignment
      // throws ClassCastException rather than reaching the NullPointerException path.
      CCTextInputEditText link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      id = R.id.link_desc;
      TextInputLayout linkDesc = ViewBindings.findChildViewById(rootView, id);
      if (linkDesc == null) {
        break missingId;
      }

      id = R.id.title;
      CCTextInputEditText title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_desc;
      TextInputLayout titleDesc = ViewBindings.findChildViewById(rootView, id);
      if (titleDesc == null) {
        break missingId;
      }

      // The root is cast only here, so bind requires a ConstraintLayout root, and the cast is the
      // only check on it.
      return new ViewLinkDialogBinding((ConstraintLayout) rootView, label, link, linkDesc, title,
          titleDesc);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
