/*
 * Gives typed access to the view_holder_aliases layout: a CCTextInputEditText named alias and a
 * TextView named isDefault under a ConstraintLayout root. The inflate overloads inflate the layout
 * and pass its root to bind, which requires both children and builds the instance from them.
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

import io.dallelin.android.R;
import io.dallelin.android.views.CCTextInputEditText;

public final class ViewHolderAliasesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CCTextInputEditText alias;

  @NonNull
  public final TextView isDefault;

  private ViewHolderAliasesBinding(@NonNull ConstraintLayout rootView,
      @NonNull CCTextInputEditText alias, @NonNull TextView isDefault) {
    this.rootView = rootView;
    this.alias = alias;
    this.isDefault = isDefault;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderAliasesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderAliasesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets parent supply layout params without adding the
    // view. The add happens below only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_holder_aliases, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderAliasesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // alias is searched first, so if both views are absent the exception names alias, not
    // isDefault.
    missingId: {
      id = R.id.alias;
      CCTextInputEditText alias = ViewBindings.findChildViewById(rootView, id);
      if (alias == null) {
        break missingId;
      }

      id = R.id.isDefault;
      TextView isDefault = ViewBindings.findChildViewById(rootView, id);
      if (isDefault == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with ClassCastException after both
      // lookups succeed.
      return new ViewHolderAliasesBinding((ConstraintLayout) rootView, alias, isDefault);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
