/*
 * Wraps view_holder_preference_switch and exposes its MaterialSwitch and MaterialTextView as typed
 * fields. inflate builds the tree and passes it to bind, which finds both children by id under the
 * root and builds the instance. bind alone can wrap a tree that was inflated elsewhere.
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

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * A view binding Binds for the widgets in the layout view_holder_preference_switch.xml
 */
public final class ViewHolderPreferenceSwitchBinding implements ViewBinding {

  /**
   * Private; callers get it through getRoot, typed as ConstraintLayout.
   */
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialSwitch switchObject;

  @NonNull
  public final MaterialTextView viewBlocker;

  private ViewHolderPreferenceSwitchBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialSwitch switchObject, @NonNull MaterialTextView viewBlocker) {
    this.rootView = rootView;
    this.switchObject = switchObject;
    this.viewBlocker = viewBlocker;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderPreferenceSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the root carries no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderPreferenceSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is never handed to the inflater; the view is added to parent below only when
    // asked, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_preference_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderPreferenceSwitchBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search so the throw after this block can name whichever view was
    // missing. switchObject is checked first, so it is the one reported if both are absent.
    missingId: {
      id = R.id.switchObject;
      MaterialSwitch switchObject = ViewBindings.findChildViewById(rootView, id);
      if (switchObject == null) {
        break missingId;
      }

      id = R.id.viewBlocker;
      MaterialTextView viewBlocker = ViewBindings.findChildViewById(rootView, id);
      if (viewBlocker == null) {
        break missingId;
      }

      // Both children exist here; the cast assumes a ConstraintLayout root and fails with a class
      // cast error otherwise.
      return new ViewHolderPreferenceSwitchBinding((ConstraintLayout) rootView, switchObject,
          viewBlocker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
