/*
 * Binds the fragment_support_intro tree to one object holding its root and five required child
 * views. Both inflate overloads end in bind, which resolves each child before the private
 * constructor runs, so an instance exists only when all five were found and the root is a
 * CoordinatorLayout.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.dallelin.android.R;

/**
 * Typed handles to aiChatbot, csat, learnMore, sharedInbox and ticketing of fragment_support_intro
 * under a CoordinatorLayout root.
 */
public final class FragmentSupportIntroBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView aiChatbot;

  @NonNull
  public final ImageView csat;

  @NonNull
  public final MaterialButton learnMore;

  @NonNull
  public final ImageView sharedInbox;

  @NonNull
  public final ImageView ticketing;

  private FragmentSupportIntroBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView aiChatbot, @NonNull ImageView csat, @NonNull MaterialButton learnMore,
      @NonNull ImageView sharedInbox, @NonNull ImageView ticketing) {
    this.rootView = rootView;
    this.aiChatbot = aiChatbot;
    this.csat = csat;
    this.learnMore = learnMore;
    this.sharedInbox = sharedInbox;
    this.ticketing = ticketing;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSupportIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so parent only supplies layout params, then adds the tree
   * itself; attachToParent true therefore needs a non-null parent for addView.
   */
  @NonNull
  public static FragmentSupportIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_support_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches ids in constructor order and stops at the first miss. Example: if aiChatbot and csat
   * exist but learnMore does not, id holds R.id.learnMore at the break, sharedInbox and ticketing
   * are never searched, and the message names learnMore.
   */
  @NonNull
  public static FragmentSupportIntroBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.aiChatbot;
      ImageView aiChatbot = ViewBindings.findChildViewById(rootView, id);
      if (aiChatbot == null) {
        break missingId;
      }

      id = R.id.csat;
      ImageView csat = ViewBindings.findChildViewById(rootView, id);
      if (csat == null) {
        break missingId;
      }

      id = R.id.learnMore;
      MaterialButton learnMore = ViewBindings.findChildViewById(rootView, id);
      if (learnMore == null) {
        break missingId;
      }

      id = R.id.sharedInbox;
      ImageView sharedInbox = ViewBindings.findChildViewById(rootView, id);
      if (sharedInbox == null) {
        break missingId;
      }

      id = R.id.ticketing;
      ImageView ticketing = ViewBindings.findChildViewById(rootView, id);
      if (ticketing == null) {
        break missingId;
      }

      // The cast runs only after all lookups succeed; a root of another type throws
      // ClassCastException here instead of the missing-view error.
      return new FragmentSupportIntroBinding((CoordinatorLayout) rootView, aiChatbot, csat,
          learnMore, sharedInbox, ticketing);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
