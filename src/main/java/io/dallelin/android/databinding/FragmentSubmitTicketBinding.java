/*
 * Binds fragment_submit_ticket, a ConstraintLayout form with a RecyclerView, an auto-complete
 * field, two text inputs, a button and a toolbar. inflate builds the tree and hands its root to
 * bind, which resolves six ids in declaration order and throws on the first miss. Callers
 * therefore get either every field filled or an exception. The binding keeps only view references
 * and holds no further state.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import io.dallelin.android.R;

/**
 * Typed handles to attachments, email, message, subject, submit and toolbar of
 * fragment_submit_ticket under a ConstraintLayout root.
 */
public final class FragmentSubmitTicketBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView attachments;

  /**
   * Non-null in every instance, as with all six public views, because only bind calls the private
   * constructor.
   */
  @NonNull
  public final MaterialAutoCompleteTextView email;

  @NonNull
  public final TextInputEditText message;

  @NonNull
  public final TextInputEditText subject;

  @NonNull
  public final MaterialButton submit;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentSubmitTicketBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView attachments, @NonNull MaterialAutoCompleteTextView email,
      @NonNull TextInputEditText message, @NonNull TextInputEditText subject,
      @NonNull MaterialButton submit, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.attachments = attachments;
    this.email = email;
    this.message = message;
    this.subject = subject;
    this.submit = submit;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubmitTicketBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation; add getRoot() to a container before it can be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubmitTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so that inflate returns the form's root, which bind needs;
    // attaching, if requested, follows.
    View root = inflater.inflate(R.layout.fragment_submit_ticket, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubmitTicketBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: attachments, email and message found but subject missing gives a break at the
    // fourth step with id R.id.subject; submit and toolbar are never searched.
    missingId: {
      id = R.id.attachments;
      RecyclerView attachments = ViewBindings.findChildViewById(rootView, id);
      if (attachments == null) {
        break missingId;
      }

      id = R.id.email;
      MaterialAutoCompleteTextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.message;
      TextInputEditText message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.subject;
      TextInputEditText subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      id = R.id.submit;
      MaterialButton submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; all six views are known to be non-null at this
      // point.
      return new FragmentSubmitTicketBinding((ConstraintLayout) rootView, attachments, email,
          message, subject, submit, toolbar);
    }
    // id is the resource id from the failing step, turned into its "package:type/entry" name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
