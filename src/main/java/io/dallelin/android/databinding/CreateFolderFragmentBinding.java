/*
 * Binds the create_folder_fragment layout to typed fields: a folder-name text field, its wrapping
 * TextInputLayout, an info text view and a spinner for picking the parent. The inflate overloads
 * build the view tree and pass its root to bind. bind looks up each required child by id, then
 * either returns a filled binding or throws, naming the first view it could not find.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;
import io.dallelin.android.views.CCTextInputEditText;

public final class CreateFolderFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CCTextInputEditText folderName;

  @NonNull
  public final TextInputLayout folderNameLayout;

  @NonNull
  public final MaterialTextView info;

  @NonNull
  public final AppCompatSpinner pickParent;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked that
   * every view is non-null.
   */
  private CreateFolderFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull CCTextInputEditText folderName, @NonNull TextInputLayout folderNameLayout,
      @NonNull MaterialTextView info, @NonNull AppCompatSpinner pickParent) {
    this.rootView = rootView;
    this.folderName = folderName;
    this.folderNameLayout = folderNameLayout;
    this.info = info;
    this.pickParent = pickParent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreateFolderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always gets false here, so the parent only supplies layout parameters; attaching
   * happens afterwards with addView. Passing true with a null parent fails at addView with a
   * NullPointerException.
   */
  @NonNull
  public static CreateFolderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.create_folder_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreateFolderFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A break out of this labeled block skips the return and falls through to the throw, with id
    // still holding the view that was not found. For example, if info is absent, folderName and
    // folderNameLayout resolve, id is R.id.info, and the message names that resource.
    missingId: {
      id = R.id.folderName;
      CCTextInputEditText folderName = ViewBindings.findChildViewById(rootView, id);
      if (folderName == null) {
        break missingId;
      }

      id = R.id.folderNameLayout;
      TextInputLayout folderNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (folderNameLayout == null) {
        break missingId;
      }

      id = R.id.info;
      MaterialTextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.pickParent;
      AppCompatSpinner pickParent = ViewBindings.findChildViewById(rootView, id);
      if (pickParent == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type fails
      // here with a ClassCastException.
      return new CreateFolderFragmentBinding((ConstraintLayout) rootView, folderName,
          folderNameLayout, info, pickParent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
