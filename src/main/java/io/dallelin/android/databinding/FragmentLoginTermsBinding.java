/*
 * Wraps fragment_login_terms with typed handles to a welcome text, a continue button, an image and
 * a terms-and-policy text under a LinearLayout root. Instances come only from bind, reached
 * directly or through inflate. bind checks WelcomeText, btnContinue, imageView and
 * termsAndPolicyLinks in that order and throws on the first one absent.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

/**
 * Typed handles to WelcomeText, btnContinue, imageView and termsAndPolicyLinks of
 * fragment_login_terms under a LinearLayout root.
 */
public final class FragmentLoginTermsBinding implements ViewBinding {
  /**
   * A LinearLayout here, unlike the ConstraintLayout roots of the alert bindings, so getRoot
   * returns a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialTextView WelcomeText;

  @NonNull
  public final MaterialButton btnContinue;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final MaterialTextView termsAndPolicyLinks;

  private FragmentLoginTermsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView WelcomeText, @NonNull MaterialButton btnContinue,
      @NonNull ImageView imageView, @NonNull MaterialTextView termsAndPolicyLinks) {
    this.rootView = rootView;
    this.WelcomeText = WelcomeText;
    this.btnContinue = btnContinue;
    this.imageView = imageView;
    this.termsAndPolicyLinks = termsAndPolicyLinks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginTermsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_login_terms, parent, false);
    // attachToParent true needs a non-null parent; the inflate call above never attaches, so this
    // is the only place the root is added.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginTermsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.WelcomeText;
      MaterialTextView WelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (WelcomeText == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      // imageView is the platform ImageView, and the typed assignment fails with
      // ClassCastException if a view of another class carries this id.
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.termsAndPolicyLinks;
      MaterialTextView termsAndPolicyLinks = ViewBindings.findChildViewById(rootView, id);
      if (termsAndPolicyLinks == null) {
        break missingId;
      }

      // The cast to LinearLayout ties bind to this root type; binding some other root with the
      // same child ids would throw ClassCastException here.
      return new FragmentLoginTermsBinding((LinearLayout) rootView, WelcomeText, btnContinue,
          imageView, termsAndPolicyLinks);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
