/*
 * Binds a layout whose MaterialCardView root holds a single TextView with the text_view id. The
 * inflate overloads produce the view, and bind checks for that child and throws with the id's
 * resource name when it is absent.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.dallelin.android.R;

public final class ViewHolderSignatureDeleteBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView textView;

  private ViewHolderSignatureDeleteBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderSignatureDeleteBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the card stays detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderSignatureDeleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params here; attachToParent true requires a non-null parent for
    // the addView call.
    View root = inflater.inflate(R.layout.view_holder_signature_delete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderSignatureDeleteBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The text view is the only required child, so its absence is the only way to reach the
      // throw below.
      TextView textView = ViewBindings.findChildViewById(rootView, R.id.text_view);
      if (textView == null) {
        id = R.id.text_view;
        break missingId;
      }
      // The root is cast only after the lookup succeeds, so a non-card root with the child present
      // throws ClassCastException here instead.
      return new ViewHolderSignatureDeleteBinding((MaterialCardView) rootView, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
