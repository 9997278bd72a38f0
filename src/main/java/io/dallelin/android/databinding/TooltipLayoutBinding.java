/*
 * Inflates the tooltip_layout resource and holds typed references to its root LinearLayout and its
 * two text views. Both inflate overloads end in bind, which finds each child by id, and only bind
 * reaches the private constructor, so every instance carries three non-null views.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class TooltipLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialTextView tooltipLink;

  @NonNull
  public final MaterialTextView tooltipText;

  private TooltipLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView tooltipLink, @NonNull MaterialTextView tooltipText) {
    this.rootView = rootView;
    this.tooltipLink = tooltipLink;
    this.tooltipText = tooltipText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TooltipLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TooltipLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with false only borrows its layout params. The addView below does
    // the attaching, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.tooltip_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TooltipLayoutBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id left set for the error message.
    int id;
    missingId: {
      id = R.id.tooltip_link;
      MaterialTextView tooltipLink = ViewBindings.findChildViewById(rootView, id);
      // Lookups run in order, so if both children were missing, the message would name
      // tooltip_link.
      if (tooltipLink == null) {
        break missingId;
      }

      id = R.id.tooltip_text;
      MaterialTextView tooltipText = ViewBindings.findChildViewById(rootView, id);
      if (tooltipText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new TooltipLayoutBinding((LinearLayout) rootView, tooltipLink, tooltipText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
