/*
 * Holds typed, final references to the views of the fragment_purchase layout so callers reach each
 * one without repeated lookups. inflate turns that layout into a view tree and hands its root to
 * bind, which resolves 36 required views by id in a fixed order and only then builds the instance
 * through the private constructor. A binding therefore exists only when every one of those views
 * was found with its declared type. Once built, the binding stays tied to that single tree, and
 * getRoot is the way to reach its top-level container.
 */
package io.dallelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

public final class FragmentPurchaseBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialTextView deviceLimitWarning;

  /**
   * deviceListRecyclerView, recyclerView and recyclerViewForPlans are three distinct RecyclerView
   * instances found under three different ids, so an adapter or layout manager set on one is not
   * seen by the others.
   */
  @NonNull
  public final RecyclerView deviceListRecyclerView;

  @NonNull
  public final MaterialTextView deviceTitle;

  @NonNull
  public final MaterialDivider divider;

  @NonNull
  public final LinearLayout freeTrialView;

  /**
   * Typed as a plain Button rather than MaterialButton, so only Button members are reachable
   * without a cast; proPlus is typed the same way.
   */
  @NonNull
  public final Button growth;

  @NonNull
  public final MaterialTextView headerForPlans;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final MaterialButton onboardingRestore;

  @NonNull
  public final MaterialTextView privacyPolicy;

  @NonNull
  public final Button proPlus;

  /**
   * Despite the name this field is a LinearLayout, so only the container is reachable through the
   * binding, not any indicator placed inside it.
   */
  @NonNull
  public final LinearLayout progressBar;

  @NonNull
  public final LinearLayout purchaseBottomView;

  @NonNull
  public final LinearLayout purchasedDetailsLayout;

  @NonNull
  public final LinearLayout purchasedPlanDetails;

  @NonNull
  public final MaterialTextView purchasedPlanName;

  @NonNull
  public final MaterialTextView purchasedString;

  @NonNull
  public final MaterialTextView purchasedStringForDetails;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RecyclerView recyclerViewForPlans;

  @NonNull
  public final LinearLayout renews;

  /**
   * A plain TextView, unlike the MaterialTextView fields around it, so the lookup in bind accepts
   * any TextView subclass under this id.
   */
  @NonNull
  public final TextView renewsDesc;

  @NonNull
  public final MaterialTextView selectAccount;

  @NonNull
  public final LinearLayout selectAccountLayout;

  /**
   * Holds a MaterialButtonToggleGroup, so its selection is read and changed through the group's
   * checked-button methods rather than a tab API.
   */
  @NonNull
  public final MaterialButtonToggleGroup tabLayout;

  @NonNull
  public final LinearLayout termsLayout;

  @NonNull
  public final MaterialTextView termsOfService;

  @NonNull
  public final MaterialTextView title;

  @NonNull
  public final MaterialTextView titleForDetails;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton trialButton;

  @NonNull
  public final MaterialTextView trialExpireLabel;

  @NonNull
  public final MaterialTextView trialSubtitle;

  @NonNull
  public final MaterialTextView username;

  @NonNull
  public final MaterialTextView usernameForSelectedAccount;

  /**
   * Private, so instances come only from bind after every reference was checked against null. The
   * parameter order must match the argument order of bind's return exactly: many neighbouring
   * parameters share a type, such as the runs of MaterialTextView and LinearLayout, so a swap
   * would still compile but attach the wrong view to a field.
   */
  private FragmentPurchaseBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull MaterialTextView deviceLimitWarning, @NonNull RecyclerView deviceListRecyclerView,
      @NonNull MaterialTextView deviceTitle, @NonNull MaterialDivider divider,
      @NonNull LinearLayout freeTrialView, @NonNull Button growth,
      @NonNull MaterialTextView headerForPlans, @NonNull LinearLayout layout,
      @NonNull MaterialButton onboardingRestore, @NonNull MaterialTextView privacyPolicy,
      @NonNull Button proPlus, @NonNull LinearLayout progressBar,
      @NonNull LinearLayout purchaseBottomView, @NonNull LinearLayout purchasedDetailsLayout,
      @NonNull LinearLayout purchasedPlanDetails, @NonNull MaterialTextView purchasedPlanName,
      @NonNull MaterialTextView purchasedString, @NonNull MaterialTextView purchasedStringForDetails,
      @NonNull RecyclerView recyclerView, @NonNull RecyclerView recyclerViewForPlans,
      @NonNull LinearLayout renews, @NonNull TextView renewsDesc,
      @NonNull MaterialTextView selectAccount, @NonNull LinearLayout selectAccountLayout,
      @NonNull MaterialButtonToggleGroup tabLayout, @NonNull LinearLayout termsLayout,
      @NonNull MaterialTextView termsOfService, @NonNull MaterialTextView title,
      @NonNull MaterialTextView titleForDetails, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialButton trialButton, @NonNull MaterialTextView trialExpireLabel,
      @NonNull MaterialTextView trialSubtitle, @NonNull MaterialTextView username,
      @NonNull MaterialTextView usernameForSelectedAccount) {
    // Each field is written once here and, being final, never reassigned, so a binding never
    // points at a different view later.
    this.rootView = rootView;
    this.appBar = appBar;
    this.deviceLimitWarning = deviceLimitWarning;
    this.deviceListRecyclerView = deviceListRecyclerView;
    this.deviceTitle = deviceTitle;
    this.divider = divider;
    this.freeTrialView = freeTrialView;
    this.growth = growth;
    this.headerForPlans = headerForPlans;
    this.layout = layout;
    this.onboardingRestore = onboardingRestore;
    this.privacyPolicy = privacyPolicy;
    this.proPlus = proPlus;
    this.progressBar = progressBar;
    this.purchaseBottomView = purchaseBottomView;
    this.purchasedDetailsLayout = purchasedDetailsLayout;
    this.purchasedPlanDetails = purchasedPlanDetails;
    this.purchasedPlanName = purchasedPlanName;
    this.purchasedString = purchasedString;
    this.purchasedStringForDetails = purchasedStringForDetails;
    this.recyclerView = recyclerView;
    this.recyclerViewForPlans = recyclerViewForPlans;
    this.renews = renews;
    this.renewsDesc = renewsDesc;
    this.selectAccount = selectAccount;
    this.selectAccountLayout = selectAccountLayout;
    this.tabLayout = tabLayout;
    this.termsLayout = termsLayout;
    this.termsOfService = termsOfService;
    this.title = title;
    this.titleForDetails = titleForDetails;
    this.toolbar = toolbar;
    this.trialButton = trialButton;
    this.trialExpireLabel = trialExpireLabel;
    this.trialSubtitle = trialSubtitle;
    this.username = username;
    this.usernameForSelectedAccount = usernameForSelectedAccount;
  }

  /**
   * Narrows ViewBinding's View return type to CoordinatorLayout, which holds because bind casts
   * the root before construction.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout parameters from, so the
    // root element's layout attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, so the parent only supplies layout parameters and the
    // returned view is the layout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_purchase, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the layout root, so lookups start from the inflated tree whether or not it was
    // attached.
    return bind(root);
  }

  @NonNull
  public static FragmentPurchaseBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one aborts the binding.
    int id;
    // The labeled block lets any failed lookup jump to the error path below with id still set; the
    // return inside runs only when all 36 lookups succeed.
    missingId: {
      // Each step assigns id before its lookup, so on a break id names the view that failed, not
      // the last one found.
      id = R.id.appBar;
      // findChildViewById searches the descendants of rootView and the result is cast to the
      // declared type, so a view with this id but another class throws ClassCastException here
      // instead of taking the missing-view path.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.deviceLimitWarning;
      MaterialTextView deviceLimitWarning = ViewBindings.findChildViewById(rootView, id);
      if (deviceLimitWarning == null) {
        break missingId;
      }

      id = R.id.deviceListRecyclerView;
      RecyclerView deviceListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (deviceListRecyclerView == null) {
        break missingId;
      }

      id = R.id.deviceTitle;
      MaterialTextView deviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceTitle == null) {
        break missingId;
      }

      id = R.id.divider;
      MaterialDivider divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.freeTrialView;
      LinearLayout freeTrialView = ViewBindings.findChildViewById(rootView, id);
      if (freeTrialView == null) {
        break missingId;
      }

      // Later views are never searched once one is missing; if growth and proPlus are both absent,
      // only growth is named in the exception.
      id = R.id.growth;
      Button growth = ViewBindings.findChildViewById(rootView, id);
      if (growth == null) {
        break missingId;
      }

      id = R.id.headerForPlans;
      MaterialTextView headerForPlans = ViewBindings.findChildViewById(rootView, id);
      if (headerForPlans == null) {
        break missingId;
      }

      id = R.id.layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.onboardingRestore;
      MaterialButton onboardingRestore = ViewBindings.findChildViewById(rootView, id);
      if (onboardingRestore == null) {
        break missingId;
      }

      id = R.id.privacyPolicy;
      MaterialTextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.proPlus;
      Button proPlus = ViewBindings.findChildViewById(rootView, id);
      if (proPlus == null) {
        break missingId;
      }

      id = R.id.progressBar;
      LinearLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.purchaseBottomView;
      LinearLayout purchaseBottomView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseBottomView == null) {
        break missingId;
      }

      id = R.id.purchasedDetailsLayout;
      LinearLayout purchasedDetailsLayout = ViewBindings.findChildViewById(rootView, id);
      if (purchasedDetailsLayout == null) {
        break missingId;
      }

      id = R.id.purchasedPlanDetails;
      LinearLayout purchasedPlanDetails = ViewBindings.findChildViewById(rootView, id);
      if (purchasedPlanDetails == null) {
        break missingId;
      }

      id = R.id.purchasedPlanName;
      MaterialTextView purchasedPlanName = ViewBindings.findChildViewById(rootView, id);
      if (purchasedPlanName == null) {
        break missingId;
      }

      id = R.id.purchasedString;
      MaterialTextView purchasedString = ViewBindings.findChildViewById(rootView, id);
      if (purchasedString == null) {
        break missingId;
      }

      id = R.id.purchasedStringForDetails;
      MaterialTextView purchasedStringForDetails = ViewBindings.findChildViewById(rootView, id);
      if (purchasedStringForDetails == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.recyclerViewForPlans;
      RecyclerView recyclerViewForPlans = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewForPlans == null) {
        break missingId;
      }

      id = R.id.renews;
      LinearLayout renews = ViewBindings.findChildViewById(rootView, id);
      if (renews == null) {
        break missingId;
      }

      id = R.id.renewsDesc;
      TextView renewsDesc = ViewBindings.findChildViewById(rootView, id);
      if (renewsDesc == null) {
        break missingId;
      }

      id = R.id.selectAccount;
      MaterialTextView selectAccount = ViewBindings.findChildViewById(rootView, id);
      if (selectAccount == null) {
        break missingId;
      }

      id = R.id.selectAccountLayout;
      LinearLayout selectAccountLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectAccountLayout == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      MaterialButtonToggleGroup tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.termsLayout;
      LinearLayout termsLayout = ViewBindings.findChildViewById(rootView, id);
      if (termsLayout == null) {
        break missingId;
      }

      id = R.id.termsOfService;
      MaterialTextView termsOfService = ViewBindings.findChildViewById(rootView, id);
      if (termsOfService == null) {
        break missingId;
      }

      id = R.id.title;
      MaterialTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleForDetails;
      MaterialTextView titleForDetails = ViewBindings.findChildViewById(rootView, id);
      if (titleForDetails == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trialButton;
      MaterialButton trialButton = ViewBindings.findChildViewById(rootView, id);
      if (trialButton == null) {
        break missingId;
      }

      id = R.id.trialExpireLabel;
      MaterialTextView trialExpireLabel = ViewBindings.findChildViewById(rootView, id);
      if (trialExpireLabel == null) {
        break missingId;
      }

      id = R.id.trialSubtitle;
      MaterialTextView trialSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (trialSubtitle == null) {
        break missingId;
      }

      id = R.id.username;
      MaterialTextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The last lookup; getting past it means every required view was present with a matching
      // type.
      id = R.id.usernameForSelectedAccount;
      MaterialTextView usernameForSelectedAccount = ViewBindings.findChildViewById(rootView, id);
      if (usernameForSelectedAccount == null) {
        break missingId;
      }

      // Requires the layout's root element to be a CoordinatorLayout, and the argument list must
      // follow the constructor's parameter order exactly.
      return new FragmentPurchaseBinding((CoordinatorLayout) rootView, appBar, deviceLimitWarning,
          deviceListRecyclerView, deviceTitle, divider, freeTrialView, growth, headerForPlans,
          layout, onboardingRestore, privacyPolicy, proPlus, progressBar, purchaseBottomView,
          purchasedDetailsLayout, purchasedPlanDetails, purchasedPlanName, purchasedString,
          purchasedStringForDetails, recyclerView, recyclerViewForPlans, renews, renewsDesc,
          selectAccount, selectAccountLayout, tabLayout, termsLayout, termsOfService, title,
          titleForDetails, toolbar, trialButton, trialExpireLabel, trialSubtitle, username,
          usernameForSelectedAccount);
    }
    // getResourceName turns the saved numeric id into a readable name for the message. For
    // example, if deviceTitle is missing, the first three lookups succeed, the fourth breaks with
    // id equal to R.id.deviceTitle, and the message ends with a name of the form
    // package:id/deviceTitle.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so nothing forces callers to handle it; it means the layout and this
    // class disagree about which views exist.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
