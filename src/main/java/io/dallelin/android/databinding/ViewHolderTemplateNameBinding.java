/*
 * Binds the template name row layout. inflate creates the view tree, and bind resolves the
 * checkbox, open button, second checkbox and title beneath the root, throwing with the first
 * missing id. The root ConstraintLayout is exposed twice, privately through getRoot and publicly
 * as the root field, and both refer to the same object. All view fields are final and assigned
 * once in the private constructor.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderTemplateNameBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatCheckBox checkbox;

  @NonNull
  public final ShapeableImageView openButton;

  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final AppCompatCheckBox tempBox;

  @NonNull
  public final MaterialTextView title;

  /**
   * Receives the same ConstraintLayout as both rootView and root.
   */
  private ViewHolderTemplateNameBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatCheckBox checkbox, @NonNull ShapeableImageView openButton,
      @NonNull ConstraintLayout root, @NonNull AppCompatCheckBox tempBox,
      @NonNull MaterialTextView title) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.openButton = openButton;
    this.root = root;
    this.tempBox = tempBox;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderTemplateNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderTemplateNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the parent only supplies layout params and addView below
    // does the attaching. A null parent with attachToParent true throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.view_holder_template_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderTemplateNameBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.checkbox;
      AppCompatCheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.openButton;
      ShapeableImageView openButton = ViewBindings.findChildViewById(rootView, id);
      if (openButton == null) {
        break missingId;
      }

      // root is the bound view itself rather than a looked-up child, so no id is recorded and only
      // the cast can fail here; a root of another type throws ClassCastException.
      ConstraintLayout root = (ConstraintLayout) rootView;

      // Order matters for reporting: if both tempBox and title are absent, only tempBox is named,
      // because the block exits at the first gap.
      id = R.id.tempBox;
      AppCompatCheckBox tempBox = ViewBindings.findChildViewById(rootView, id);
      if (tempBox == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ViewHolderTemplateNameBinding((ConstraintLayout) rootView, checkbox, openButton,
          root, tempBox, title);
    }
    // id holds whichever lookup broke out; getResourceName turns it into package:id/entry text for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
