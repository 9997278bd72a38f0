/*
 * Holds typed references to the views of the fragment_provider_list layout so callers reach each
 * one without repeated lookups. inflate builds the view tree from that layout and passes its root
 * to bind, which resolves nine required views by id and only then calls the private constructor. A
 * binding therefore exists only when every view was found with its declared type, and its final
 * fields keep it tied to that one tree.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class FragmentProviderListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialTextView WelcomeText;

  @NonNull
  public final TextInputEditText accountText;

  @NonNull
  public final MaterialButton addAccount;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final FrameLayout progressBarHolder;

  @NonNull
  public final RecyclerView providersList;

  @NonNull
  public final NestedScrollView providersListScrollView;

  @NonNull
  public final MaterialTextView textView;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so every instance comes from bind, which has already checked each reference against
   * null before passing it in.
   */
  private FragmentProviderListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialTextView WelcomeText, @NonNull TextInputEditText accountText,
      @NonNull MaterialButton addAccount, @NonNull AppBarLayout appBar,
      @NonNull FrameLayout progressBarHolder, @NonNull RecyclerView providersList,
      @NonNull NestedScrollView providersListScrollView, @NonNull MaterialTextView textView,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.WelcomeText = WelcomeText;
    this.accountText = accountText;
    this.addAccount = addAccount;
    this.appBar = appBar;
    this.progressBarHolder = progressBarHolder;
    this.providersList = providersList;
    this.providersListScrollView = providersListScrollView;
    this.textView = textView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProviderListBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout parameters from, so the
    // root element's layout attributes are not applied here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProviderListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, so the parent only supplies layout parameters; attaching
    // happens in addView below, and bind still receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_provider_list, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProviderListBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one aborts the binding.
    int id;
    // The labeled block lets a failed lookup jump straight to the error path while id still holds
    // the id that failed; the return inside runs only when all nine lookups succeed.
    missingId: {
      id = R.id.WelcomeText;
      // findChildViewById searches the descendants of rootView, and the result is cast to the
      // declared type, so a view with this id but another class throws ClassCastException instead
      // of taking the missing-view path.
      MaterialTextView WelcomeText = ViewBindings.findChildViewById(rootView, id);
      if (WelcomeText == null) {
        break missingId;
      }

      id = R.id.account_text;
      TextInputEditText accountText = ViewBindings.findChildViewById(rootView, id);
      if (accountText == null) {
        break missingId;
      }

      id = R.id.add_account;
      MaterialButton addAccount = ViewBindings.findChildViewById(rootView, id);
      if (addAccount == null) {
        break missingId;
      }

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.progressBarHolder;
      FrameLayout progressBarHolder = ViewBindings.findChildViewById(rootView, id);
      if (progressBarHolder == null) {
        break missingId;
      }

      id = R.id.providers_list;
      RecyclerView providersList = ViewBindings.findChildViewById(rootView, id);
      if (providersList == null) {
        break missingId;
      }

      id = R.id.providers_list_scroll_view;
      NestedScrollView providersListScrollView = ViewBindings.findChildViewById(rootView, id);
      if (providersListScrollView == null) {
        break missingId;
      }

      id = R.id.text_view;
      MaterialTextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a CoordinatorLayout.
      return new FragmentProviderListBinding((CoordinatorLayout) rootView, WelcomeText, accountText,
          addAccount, appBar, progressBarHolder, providersList, providersListScrollView, textView,
          toolbar);
    }
    // For example, if account_text is absent, WelcomeText was found first, id is
    // R.id.account_text, and the message ends with a name of the form package:id/account_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
