/*
 * Binds the view_pgp_error layout, a ConstraintLayout with two MaterialTextView children, to typed
 * fields so callers skip repeated id lookups. Both inflate overloads build the view tree and pass
 * it to bind. bind finds each child by id and either builds the binding or throws, naming the
 * first id it could not find. Callers that already hold the inflated view can call bind directly.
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

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewPgpErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView FixTextButton;

  @NonNull
  public final MaterialTextView mailboxName;

  private ViewPgpErrorBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView FixTextButton, @NonNull MaterialTextView mailboxName) {
    this.rootView = rootView;
    this.FixTextButton = FixTextButton;
    this.mailboxName = mailboxName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPgpErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPgpErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets the parent supply layout params without attaching the view; the addView
    // below does the attaching, and it needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_pgp_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPgpErrorBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.FixTextButton;
      MaterialTextView FixTextButton = ViewBindings.findChildViewById(rootView, id);
      if (FixTextButton == null) {
        break missingId;
      }

      id = R.id.mailboxName;
      MaterialTextView mailboxName = ViewBindings.findChildViewById(rootView, id);
      if (mailboxName == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type fails here
      // with a ClassCastException.
      return new ViewPgpErrorBinding((ConstraintLayout) rootView, FixTextButton, mailboxName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
