/*
 * Inflates the push-notification-request layout and binds ten named child views to public final
 * fields, keeping the ConstraintLayout root private behind getRoot. Both inflate overloads end in
 * bind, which a caller can also use on a view tree inflated elsewhere. bind looks the views up in
 * a fixed order and creates an instance only after every lookup succeeds, so a caller never
 * receives a binding with a missing view. A missing view ends bind with a NullPointerException
 * naming its resource id.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class FragmentPushNotificationRequestBinding implements ViewBinding {
  /**
   * Root of the tree given to bind. It is the only view not exposed as a public field and is
   * reached through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView WelcomeText;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialTextView appDescription;

  @NonNull
  public final MaterialButton btnContinue;

  @NonNull
  public final LinearLayout btnLayout;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final MaterialButton denyBtn;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ImageView mockup;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so bind is the only way to create an instance, and bind has already checked each
   * argument for null.
   */
  private FragmentPushNotificationRequestBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView WelcomeText, @NonNull AppBarLayout appBar,
      @NonNull MaterialTextView appDescription, @NonNull MaterialButton btnContinue,
      @NonNull LinearLayout btnLayout, @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull MaterialButton denyBtn, @NonNull LinearLayout linearLayout,
      @NonNull ImageView mockup, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.WelcomeText = WelcomeText;
    this.appBar = appBar;
    this.appDescription = appDescription;
    this.btnContinue = btnContinue;
    this.btnLayout = btnLayout;
    this.collapsingToolbar = collapsingToolbar;
    this.denyBtn = denyBtn;
    this.linearLayout = linearLayout;
    this.mockup = mockup;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPushNotificationRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root's own
    // layout attributes are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPushNotificationRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so it can supply layout params for the root, but attaching is
    // done by hand below. Inflating with attach set to true would return the parent rather than
    // the new root, and bind needs the new root.
    View root = inflater.inflate(R.layout.fragment_push_notification_request, parent, false);
    // When the flag is true and parent is null, addView is called on null, so a caller asking to
    // attach must also pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPushNotificationRequestBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      // Lookup order decides which id is reported. If both WelcomeText and toolbar are absent, the
      // block stops at WelcomeText and that name appears in the exception.
      id = R.id.WelcomeText;
      MaterialTextView WelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (WelcomeText == null) {
        break missingId;
      }

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.appDescription;
      MaterialTextView appDescription = ViewBindings.findChildViewById(rootView, id);
      if (appDescription == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btnLayout;
      LinearLayout btnLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnLayout == null) {
        break missingId;
      }

      id = R.id.collapsingToolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.denyBtn;
      MaterialButton denyBtn = ViewBindings.findChildViewById(rootView, id);
      if (denyBtn == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.mockup;
      ImageView mockup = ViewBindings.findChildViewById(rootView, id);
      if (mockup == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast runs only after all ten lookups succeed, so a root that is not a ConstraintLayout
      // fails here with a ClassCastException rather than the missing-view error.
      return new FragmentPushNotificationRequestBinding((ConstraintLayout) rootView, WelcomeText,
          appBar, appDescription, btnContinue, btnLayout, collapsingToolbar, denyBtn, linearLayout,
          mockup, toolbar);
    }
    // getResourceName gives the package-qualified name, such as "io.dallelin.android:id/mockup",
    // which is appended to the fixed message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise on bind and on both inflate
    // methods.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
