/*
 * Wraps the copilot dashboard layout, rooted at a ConstraintLayout, which holds a text input, a
 * send ImageButton, a RecyclerView, a MaterialTextView, a toolbar and a nested ConstraintLayout
 * called textEditView. Both inflate overloads inflate the layout and then call bind on the root.
 * bind resolves the six children in field order and throws on the first missing one. The holder is
 * only returned once every child is found, so all six fields are set together.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class FragmentCopilotDashboardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText inputEditText;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final ImageButton sendButton;

  /**
   * This is a second ConstraintLayout nested under the root and found by its own id; it is not
   * rootView, although the two share a type.
   */
  @NonNull
  public final ConstraintLayout textEditView;

  @NonNull
  public final MaterialTextView textView;

  @NonNull
  public final MaterialToolbar toolBar;

  /**
   * rootView and textEditView have the same type, so swapping them in a call would compile but
   * would put the root in the wrong field.
   */
  private FragmentCopilotDashboardBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText inputEditText, @NonNull RecyclerView recyclerview,
      @NonNull ImageButton sendButton, @NonNull ConstraintLayout textEditView,
      @NonNull MaterialTextView textView, @NonNull MaterialToolbar toolBar) {
    this.rootView = rootView;
    this.inputEditText = inputEditText;
    this.recyclerview = recyclerview;
    this.sendButton = sendButton;
    this.textEditView = textEditView;
    this.textView = textView;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCopilotDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCopilotDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view, so the parent only supplies layout params; addView
    // below attaches it. With attachToParent true and a null parent, addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_copilot_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCopilotDashboardBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so the exception can name the missing view.
    int id;
    missingId: {
      // Lookups stop at the first null. If sendButton and toolBar are both absent, only sendButton
      // is named in the exception.
      id = R.id.inputEditText;
      TextInputEditText inputEditText = ViewBindings.findChildViewById(rootView, id);
      if (inputEditText == null) {
        break missingId;
      }

      id = R.id.recyclerview;
      RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, id);
      if (recyclerview == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.textEditView;
      ConstraintLayout textEditView = ViewBindings.findChildViewById(rootView, id);
      if (textEditView == null) {
        break missingId;
      }

      id = R.id.textView;
      MaterialTextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The id is toolBar with a capital B, not the lowercase toolbar id the other bindings in
      // this package look up; the match is exact.
      id = R.id.toolBar;
      MaterialToolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      // The cast throws a ClassCastException when the view given to bind is not a
      // ConstraintLayout.
      return new FragmentCopilotDashboardBinding((ConstraintLayout) rootView, inputEditText,
          recyclerview, sendButton, textEditView, textView, toolBar);
    }
    // getResourceName maps the failed int id back to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
