/*
 * Binds the subscription header layout's views into typed fields so a view holder can reach the
 * card, progress bar and subtitle without repeated lookups. Both inflate overloads funnel into
 * bind, which finds each child by id and either builds the binding or throws, naming the first
 * missing view.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class ViewHolderSubscriptionHeaderBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final CardView cardView;

  public final LinearLayout layout;

  public final ProgressBar progressBar;

  public final MaterialTextView subtitle;

  private ViewHolderSubscriptionHeaderBinding(LinearLayout rootView,
      CardView cardView, LinearLayout layout, ProgressBar progressBar,
      MaterialTextView subtitle) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.layout = layout;
    this.progressBar = progressBar;
    this.subtitle = subtitle;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no parent-derived layout params and stays
   * unattached.
   */
  public static ViewHolderSubscriptionHeaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ViewHolderSubscriptionHeaderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false and attaches afterwards, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_holder_subscription_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ViewHolderSubscriptionHeaderBinding bind(View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.card_view;
      CardView cardView = rootView.findViewById(id);
      if (cardView == null) {
        break missingId;
      }

      // The root itself serves as the layout field, so rootView must be a LinearLayout or the cast
      // fails; layout and getRoot return the same view.
      LinearLayout layout = (LinearLayout) rootView;

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.subtitle;
      MaterialTextView subtitle = rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      return new ViewHolderSubscriptionHeaderBinding((LinearLayout) rootView, cardView, layout,
          progressBar, subtitle);
    }
    // This line is reached only through a break, so id holds the last id tried, and its resource
    // name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
