/*
 * Binds a row layout whose ConstraintLayout root holds an ImageView and three MaterialTextViews.
 * inflate produces the tree and passes the root to bind. bind casts the root first and then looks
 * up the four children by ID in order. It then either calls the private constructor or throws a
 * NullPointerException naming the first missing ID.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderReadRecieptBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the root itself rather than a child found by ID, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final ImageView readIcon;

  @NonNull
  public final MaterialTextView recipientTextView;

  @NonNull
  public final MaterialTextView subjectTextView;

  @NonNull
  public final MaterialTextView timeTextView;

  private ViewHolderReadRecieptBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout parentLayout, @NonNull ImageView readIcon,
      @NonNull MaterialTextView recipientTextView, @NonNull MaterialTextView subjectTextView,
      @NonNull MaterialTextView timeTextView) {
    this.rootView = rootView;
    this.parentLayout = parentLayout;
    this.readIcon = readIcon;
    this.recipientTextView = recipientTextView;
    this.subjectTextView = subjectTextView;
    this.timeTextView = timeTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHolderReadRecieptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHolderReadRecieptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching lets it provide the root's layout params before bind
    // has checked the children.
    View root = inflater.inflate(R.layout.view_holder_read_reciept, parent, false);
    // attachToParent true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHolderReadRecieptBinding bind(@NonNull View rootView) {
    // Breaks out of the labeled block with the ID of the first missing view.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException before id is ever assigned.
      ConstraintLayout parentLayout = (ConstraintLayout) rootView;

      id = R.id.readIcon;
      ImageView readIcon = ViewBindings.findChildViewById(rootView, id);
      if (readIcon == null) {
        break missingId;
      }

      id = R.id.recipientTextView;
      MaterialTextView recipientTextView = ViewBindings.findChildViewById(rootView, id);
      if (recipientTextView == null) {
        break missingId;
      }

      id = R.id.subjectTextView;
      MaterialTextView subjectTextView = ViewBindings.findChildViewById(rootView, id);
      if (subjectTextView == null) {
        break missingId;
      }

      id = R.id.timeTextView;
      MaterialTextView timeTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeTextView == null) {
        break missingId;
      }

      return new ViewHolderReadRecieptBinding((ConstraintLayout) rootView, parentLayout, readIcon,
          recipientTextView, subjectTextView, timeTextView);
    }
    // id always holds the ID of the lookup that broke out, for example timeTextView's when the
    // other three were found; getResourceName turns it into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
