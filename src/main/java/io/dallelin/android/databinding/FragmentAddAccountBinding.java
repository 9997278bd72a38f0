/*
 * Binds the fragment_add_account layout. Its ConstraintLayout root holds a toolbar, title and
 * terms-and-policy text views, a username text field, an add-account button, a scroll view and a
 * FrameLayout named progressBarHolder. inflate builds the view tree and passes the root to bind.
 * bind resolves the seven children in a fixed order and throws naming the first one missing. The
 * fields are public and final, so callers reach each view directly but cannot replace it.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;
import io.dallelin.android.views.CCTextInputEditText;

public final class FragmentAddAccountBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton addAccount;

  @NonNull
  public final FrameLayout progressBarHolder;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final MaterialTextView termsAndPolicy;

  @NonNull
  public final MaterialTextView title;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final CCTextInputEditText username;

  /**
   * Private, so it is reached only through bind, once all seven views are known to exist.
   */
  private FragmentAddAccountBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton addAccount, @NonNull FrameLayout progressBarHolder,
      @NonNull ScrollView scrollView, @NonNull MaterialTextView termsAndPolicy,
      @NonNull MaterialTextView title, @NonNull MaterialToolbar toolbar,
      @NonNull CCTextInputEditText username) {
    this.rootView = rootView;
    this.addAccount = addAccount;
    this.progressBarHolder = progressBarHolder;
    this.scrollView = scrollView;
    this.termsAndPolicy = termsAndPolicy;
    this.title = title;
    this.toolbar = toolbar;
    this.username = username;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is given to the inflater only to work out layout parameters, and attaching is done
   * here. This way bind receives the inflated root rather than the parent, which the
   * ConstraintLayout cast depends on.
   */
  @NonNull
  public static FragmentAddAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_add_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddAccountBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Seven checks run in sequence. For example, if termsAndPolicy is missing, the first three
    // lookups succeed, id is R.id.termsAndPolicy when the block is left, and title, toolbar and
    // username are never looked up.
    missingId: {
      id = R.id.add_account;
      MaterialButton addAccount = ViewBindings.findChildViewById(rootView, id);
      if (addAccount == null) {
        break missingId;
      }

      id = R.id.progressBarHolder;
      FrameLayout progressBarHolder = ViewBindings.findChildViewById(rootView, id);
      if (progressBarHolder == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.termsAndPolicy;
      MaterialTextView termsAndPolicy = ViewBindings.findChildViewById(rootView, id);
      if (termsAndPolicy == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The username field is typed as the app's own CCTextInputEditText. A layout declaring a
      // different view class under this id would fail here with a ClassCastException rather than
      // returning null.
      id = R.id.username;
      CCTextInputEditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      return new FragmentAddAccountBinding((ConstraintLayout) rootView, addAccount,
          progressBarHolder, scrollView, termsAndPolicy, title, toolbar, username);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
