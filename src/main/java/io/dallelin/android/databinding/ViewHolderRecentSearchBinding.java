/*
 * Binds a row layout with a LinearLayout root that holds an ImageButton, a nested LinearLayout and
 * a MaterialTextView. inflate builds the tree and hands its root to bind. bind looks up the three
 * children by ID in field order. It then either builds the binding through the private constructor
 * or throws a NullPointerException naming the first missing ID.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderRecentSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton closeBtn;

  @NonNull
  public final LinearLayout closeBtnView;

  @NonNull
  public final MaterialTextView search;

  private ViewHolderRecentSearchBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton closeBtn, @NonNull LinearLayout closeBtnView,
      @NonNull MaterialTextView search) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.closeBtnView = closeBtnView;
    this.search = search;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderRecentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is returned unattached; the caller adds getRoot() where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderRecentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_holder_recent_search, parent, false);
    // True with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderRecentSearchBinding bind(@NonNull View rootView) {
    // Breaks out of the labeled block with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.close_btn;
      ImageButton closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.close_btn_view;
      LinearLayout closeBtnView = ViewBindings.findChildViewById(rootView, id);
      if (closeBtnView == null) {
        break missingId;
      }

      id = R.id.search;
      MaterialTextView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, matching getRoot's return type; any other root type
      // throws ClassCastException here.
      return new ViewHolderRecentSearchBinding((LinearLayout) rootView, closeBtn, closeBtnView,
          search);
    }
    // When several children are absent, close_btn is the one reported, because it is checked
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
