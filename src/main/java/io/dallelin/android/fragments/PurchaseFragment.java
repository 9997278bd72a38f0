/*
 * Drives the screen for choosing, buying, restoring and reviewing a plan, both during onboarding
 * (hosted by LoginActivity) and from settings (PreferencesActivity). The nested PurchaseAdapter
 * builds the feature list from purchase, enterprise and tab state, while PurchasePlanAdapter shows
 * the plans side by side and reports the chosen plan back through a callback. Most screen state
 * lives in the singleton purchase and enterprise managers, so every update path reads them again
 * rather than caching. Observers registered in onCreateView re-run the update methods on the main
 * thread when purchase, product, device or refer-friend notifications are posted. onDestroy
 * unregisters those observers. A "see details" panel can overlay the plan list; isSeeDetailsOpen
 * tracks it, and back navigation closes it before leaving the screen.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import classes.CCSection;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.objects.CCMenuItemSafeClickListener;

import io.dallelin.android.R;
import io.dallelin.android.activities.LoginActivity;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.adapters.DeviceListAdapter;
import io.dallelin.android.adapters.PurchasePlanAdapter;
import io.dallelin.android.databinding.FragmentPurchaseBinding;
import io.dallelin.android.holders.FooterViewHolder;
import io.dallelin.android.holders.NewPurchaseFeatureTextViewHolder;
import io.dallelin.android.holders.NewPurchaseTitleViewHolder;
import io.dallelin.android.holders.NewPurchaseViewHolder;
import io.dallelin.android.holders.PurchaseAccountSignInViewHolder;
import io.dallelin.android.holders.PurchaseHeaderViewHolder;
import io.dallelin.android.holders.PurchasedDetailsViewHolder;
import io.dallelin.android.objects.CCFooter;
import io.dallelin.android.objects.CCPurchaseDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreOnboardingManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCFeature;
import objects.CCGetProFeature;
import objects.CCNullSafety;
import objects.CCPurchaseDevice;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCPurchaseManager;

public class PurchaseFragment extends CCFragment {

    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; each must be distinct,
     * because onCreateViewHolder picks the layout and holder class from them alone.
     */
    private static int kViewTypeHeader = 1;
    private static int kViewTypeSection = 2;
    private static int kViewTypeFeature = 0;
    private static int kViewTypeFooter = 3;
    private static int kViewTypeSubscriptionHeader = 4;
    private static int kViewTypePurchaseDetails = 5;
    private static int kViewTypePurchaseAccount = 6;
    /**
     * True while the purchased-details panel covers the plan list; the back button, toolbar
     * navigation and purchase progress all close the panel first through validateBackPress.
     */
    public boolean isSeeDetailsOpen = false;

    /**
     * View binding inflated in onCreateView; every update method writes through it, so they must
     * run only after inflation.
     */
    FragmentPurchaseBinding outlets;
    /**
     * Set once in onCreateView from whether the host activity is LoginActivity; it also forces V3
     * plans and all-platform-only headers through showsV3Plans and showsOnlyAllPlatformPlans.
     */
    boolean usingInOnboarding;
    PurchaseAdapter adapter;
    PurchasePlanAdapter purchasePlanAdapter;
    DeviceListAdapter deviceListAdapter;
    /**
     * Chosen by PurchasePlanAdapter's callback together with selectedPlanId; decides between a
     * lifetime purchase and a subscription purchase with a possible free trial.
     */
    boolean selectedIsLifetime;
    /**
     * Product id of the plan the user picked; null or empty means nothing is chosen yet, so the
     * free-trial view stays hidden and the trial button does nothing.
     */
    String selectedPlanId;

    /**
     * Runs when the onboarding Skip/Continue item is tapped. It shows the free-trial screen at
     * most once, and only to a user with no purchase and at least 7 trial days left; otherwise it
     * leaves onboarding for the main window. For example, with 6 trial days remaining the check
     * fails and the main window opens directly.
     */
    private void finishOnboarding() {

        boolean isPurchased = CCPurchaseManager.kPurchase().hasPurchased();
        if (!isPurchased
                && !CanaryCoreOnboardingManager.kOnboard().hasPurchased
                && !CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SHOWN_FREE_TRIAL_SCREEN)
                && CCPurchaseManager.kPurchase().trialRemainingDays() >= 7) {
            // The flag is stored before navigating, so a later Skip goes straight to the main
            // window instead of showing the trial screen again.
            CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SHOWN_FREE_TRIAL_SCREEN, true);
            navigate(R.id.toFreeTrialFragment);
            return;
        }
        // Reached when a purchase exists, the flag was already set, or fewer than 7 trial days
        // remain.
        CanaryCorePanesManager.kPanes().hideOnboardingWindowAndShowMainWindow();
    }

    /**
     * Feeds the vertical feature list. refresh rebuilds the list from manager state, and
     * AsyncListDiffer animates the change from the previous list.
     */
    private static class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final boolean usingInOnboarding;

        /**
         * The field is assigned before refresh, because refresh reads it through showsV3Plans;
         * building the list in the constructor means the first layout pass already has rows.
         */
        public PurchaseAdapter(boolean usingInOnboarding) {

            this.usingInOnboarding = usingInOnboarding;
            refresh();
        }

        /**
         * Footers match on name and footer text, and features match on title and subtitle, both
         * through CCNullSafety.nullOrEquals. A pair of different classes, or any other type, falls
         * back to equals.
         */
        public final static DiffUtil.ItemCallback<Object> DIFF_CALLBACK =
                new DiffUtil.ItemCallback<Object>() {
                    // Same field comparison as areContentsTheSame. An edited footer or feature
                    // therefore counts as a different item, so the differ removes and inserts it
                    // rather than rebinding it in place.
                    @Override
                    public boolean areItemsTheSame(final Object oldItem,
                                                   final Object newItem) {

                        if (oldItem instanceof CCFooter && newItem instanceof CCFooter) {

                            String name1 = ((CCFooter) oldItem).name;
                            String footer1 = ((CCFooter) oldItem).footer;

                            String name2 = ((CCFooter) newItem).name;
                            String footer2 = ((CCFooter) newItem).footer;

                            return CCNullSafety.nullOrEquals(name1, name2)
                                    && CCNullSafety.nullOrEquals(footer1, footer2);
                        }

                        if (oldItem instanceof CCFeature && newItem instanceof CCFeature) {

                            Object title1 = ((CCFeature) oldItem).title;
                            Object subtitle1 = ((CCFeature) oldItem).subtitle;

                            Object title2 = ((CCFeature) newItem).title;
                            Object subtitle2 = ((CCFeature) newItem).subtitle;

                            return CCNullSafety.nullOrEquals(title1, title2)
                                    && CCNullSafety.nullOrEquals(subtitle1, subtitle2);
                        }


                        // Reached for sections, strings and mixed-class pairs; CCSection identity
                        // depends on its own equals.
                        return oldItem.equals(newItem);
                    }

                    // Mirrors areItemsTheSame, so two items judged the same also always have the
                    // same contents, and a rebind-only change never happens.
                    @Override
                    public boolean areContentsTheSame(final Object oldItem,
                                                      final Object newItem) {

                        if (oldItem instanceof CCFooter && newItem instanceof CCFooter) {

                            String name1 = ((CCFooter) oldItem).name;
                            String footer1 = ((CCFooter) oldItem).footer;

                            String name2 = ((CCFooter) newItem).name;
                            String footer2 = ((CCFooter) newItem).footer;

                            return CCNullSafety.nullOrEquals(name1, name2)
                                    && CCNullSafety.nullOrEquals(footer1, footer2);
                        }

                        if (oldItem instanceof CCFeature && newItem instanceof CCFeature) {

                            Object title1 = ((CCFeature) oldItem).title;
                            Object subtitle1 = ((CCFeature) oldItem).subtitle;
                            Object title2 = ((CCFeature) newItem).title;
                            Object subtitle2 = ((CCFeature) newItem).subtitle;

                            return CCNullSafety.nullOrEquals(title1, title2)
                                    && CCNullSafety.nullOrEquals(subtitle1, subtitle2);
                        }

                        return oldItem.equals(newItem);
                    }
                };
        /**
         * Set from the payload of the see-other-plan notification when that payload is non-null.
         */
        boolean seeOtherPlans = false;
        /**
         * submitList diffs the new list off the main thread and then publishes it to this adapter.
         * getCurrentList therefore holds the last committed list, which can still be the old one
         * just after refresh.
         */
        private final AsyncListDiffer mDiffer = new AsyncListDiffer(this, DIFF_CALLBACK);

        @Override
        public int getItemCount() {

            // Counts the committed list, so it stays consistent with the positions already
            // dispatched to RecyclerView.
            return mDiffer.getCurrentList().size();
        }


        /**
         * Picks the row type from the item's class, checked in order. Only the exact strings "Buy
         * Now" and "Refer a Friend" get the header row and "purchaseAccount" gets the sign-in row.
         * Any other object falls through to the subscription-header type.
         */
        @Override
        public int getItemViewType(int position) {

            Object dataObject = mDiffer.getCurrentList().get(position);

            if (dataObject instanceof CCGetProFeature) {

                return kViewTypeFeature;
            } else if (dataObject instanceof CCSection) {

                return kViewTypeSection;
            } else if (dataObject instanceof CCFooter) {

                return kViewTypeFooter;
            } else if (dataObject instanceof CCPurchaseDetail) {

                return kViewTypePurchaseDetails;
            } else if (dataObject instanceof String && (dataObject.equals("Buy Now") || dataObject.equals("Refer a Friend"))) {

                // A String with any other text is not caught here and lands in the default branch
                // below.
                return kViewTypeHeader;
            } else if (dataObject instanceof String && dataObject.equals("purchaseAccount")) {
                return kViewTypePurchaseAccount;
            } else {

                // This default type builds a NewPurchaseViewHolder, whose bind casts the item to
                // String, so only strings may reach it.
                return kViewTypeSubscriptionHeader;
            }
        }


        /**
         * Dispatches on the holder's class rather than the view type; this works because
         * onCreateViewHolder pairs each type with exactly one holder class, so every cast matches
         * the item at that position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof NewPurchaseFeatureTextViewHolder) {

                ((NewPurchaseFeatureTextViewHolder) holder).updateWithFeature((CCGetProFeature) mDiffer.getCurrentList().get(position));
            } else if (holder instanceof NewPurchaseTitleViewHolder) {

                CCSection section = (CCSection) mDiffer.getCurrentList().get(position);
                ((NewPurchaseTitleViewHolder) holder).update(section.title);
            } else if (holder instanceof FooterViewHolder) {

                ((FooterViewHolder) holder).update((CCFooter) mDiffer.getCurrentList().get(position));
            } else if (holder instanceof PurchaseHeaderViewHolder) {
                ((PurchaseHeaderViewHolder) holder).subHeader = (String) mDiffer.getCurrentList().get(position);
                ((PurchaseHeaderViewHolder) holder).update();
            } else if (holder instanceof NewPurchaseViewHolder) {
                // Only a String item can reach this holder, by way of the default view type.
                String string = (String) mDiffer.getCurrentList().get(position);
                ((NewPurchaseViewHolder) holder).update(string);
            } else if (holder instanceof PurchasedDetailsViewHolder) {
                CCPurchaseDetail purchaseDetail = (CCPurchaseDetail) mDiffer.getCurrentList().get(position);
                ((PurchasedDetailsViewHolder) holder).updateWithPurchase(purchaseDetail);
            } else if (holder instanceof PurchaseAccountSignInViewHolder) {
                ((PurchaseAccountSignInViewHolder) holder).update();
            }
        }


        /**
         * Inflates the layout matching the view type without attaching it (attachToRoot is false),
         * as RecyclerView requires. Any unrecognised type falls back to the subscription-header
         * layout.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder;

            if (viewType == kViewTypeFeature) {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.view_holder_new_purchase_feature_text, parent, false);
                viewHolder = new NewPurchaseFeatureTextViewHolder(view);
            } else if (viewType == kViewTypeSection) {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.view_holder_new_purchase_title, parent, false);
                viewHolder = new NewPurchaseTitleViewHolder(view);
            } else if (viewType == kViewTypeFooter) {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.view_holder_footer, parent, false);
                viewHolder = new FooterViewHolder(view);
            } else if (viewType == kViewTypeHeader) {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.view_holder_purchase_header, parent, false);
                viewHolder = new PurchaseHeaderViewHolder(view);
            } else if (viewType == kViewTypePurchaseDetails) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.view_holder_purchased_details, parent, false);
                viewHolder = new PurchasedDetailsViewHolder(view);
            } else if (viewType == kViewTypePurchaseAccount) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.view_holder_purchase_account_sign_in, parent, false);
                // This holder receives the application context rather than the parent's context.
                viewHolder = new PurchaseAccountSignInViewHolder(view, CanaryCoreContextManager.kApplicationContext());
            } else {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.view_holder_new_purchase_header, parent, false);
                viewHolder = new NewPurchaseViewHolder(view);
            }


            return viewHolder;
        }

        /**
         * Rebuilds the whole row list: one section title, then one feature set chosen by plan
         * state. The list is submitted through the differ, so calling refresh repeatedly is
         * harmless.
         */
        public void refresh() {
            if (!CCNullSafety.nullOrEmpty(CCPurchaseManager.kPurchase().username())
                    && CanaryCoreLinkManager.kLinks().getSession(CCPurchaseManager.kPurchase().username()).isAuthenticating()
                    && CCPurchaseManager.kPurchase().hasPurchaseRecord) {
                // Only reached when hasPurchaseRecord is true, so this always marks a purchase as
                // in progress while the account's session is still authenticating.
                CCPurchaseManager.kPurchase().setIsPurchasing(CCPurchaseManager.kPurchase().hasPurchaseRecord);
            }

            // A new list is created each time; AsyncListDiffer compares the previous list by
            // reference, so reusing and mutating the old list would hide changes.
            List<Object> newList = new ArrayList<Object>();

            boolean isGrowthTabSelected = CCPurchaseManager.kPurchase().isGrowthTabSelected;
            // Three possible subtitles. Growth tab with V3 plans gives "individuals and growing
            // teams", growth tab without V3 gives "growing individuals", and the other tab always
            // gives "professionals and larger teams".
            String subtitle = isGrowthTabSelected ? showsV3Plans(usingInOnboarding) ? CCLocalizationManager.STR(R.string.Best_for_individuals_and_growing_teams) : CCLocalizationManager.STR(R.string.Best_for_growing_individuals) : CCLocalizationManager.STR(R.string.Best_for_professionals_and_larger_teams);
            newList.add(new CCSection(subtitle));

            // Feature sets are chosen by priority: enterprise login first, then a Pro+ purchase,
            // then a lifetime purchase, and only after those the selected tab. For example, with
            // no purchase, V3 pricing and the Pro+ tab selected, the result is the growth-to-Pro+
            // features.
            if(CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated())
            {
                if(CanaryCoreEnterpriseManager.kEnterprise().hasProPlus()) {
                    newList.addAll(
                            CanaryCoreFeatureManager.kFeatures().getProToProPlusPlanFeatures());
                }
                else
                {
                    newList.addAll(
                            CanaryCoreFeatureManager.kFeatures().getGrowthPlanFeatures());
                }
            }
            else if (CCPurchaseManager.kPurchase().didPurchaseProPlus()) {
                newList.addAll(
                        CanaryCoreFeatureManager.kFeatures().getProToProPlusPlanFeatures());
            } else if (CCPurchaseManager.kPurchase().didPurchaseLifeTime()) {
                // Lifetime buyers of V1 or V2 products see Pro features; other lifetime buyers see
                // Growth features.
                if (CCPurchaseManager.kPurchase().didPurchaseV1Product() || CCPurchaseManager.kPurchase().didPurchaseV2Product()) {
                    newList.addAll(
                            CanaryCoreFeatureManager.kFeatures().getProPlanFeatures());
                } else {
                    newList.addAll(
                            CanaryCoreFeatureManager.kFeatures().getGrowthPlanFeatures());
                }
            } else if (showsV3Plans(usingInOnboarding)) {

                // V3 pricing: the growth tab shows Growth features, and the other tab shows what
                // Pro+ adds over Growth.
                if (isGrowthTabSelected) {
                    newList.addAll(
                            CanaryCoreFeatureManager.kFeatures().getGrowthPlanFeatures());
                } else {
                    newList.addAll(
                            CanaryCoreFeatureManager.kFeatures().getGrowthToProPlusPlanFeatures());
                }
            } else {

                // Legacy pricing, where the growth tab is labelled "Pro" in onCreateView.
                if (isGrowthTabSelected) {
                    newList.addAll(
                            CanaryCoreFeatureManager.kFeatures().getProPlanFeatures());
                } else {
                    newList.addAll(
                            CanaryCoreFeatureManager.kFeatures().getProToProPlusPlanFeatures());
                }
            }
            // Updates reach the RecyclerView after the diff finishes, not synchronously.
            mDiffer.submitList(newList);

        }


    }

    /**
     * Besides returning the title, updateToolbar also writes it into the title views and hides the
     * app bar inside PreferencesActivity.
     */
    @Override
    public String fragmentTitle() {

        return updateToolbar();
    }

    /**
     * An open details panel consumes the back press by closing; otherwise the default behaviour
     * applies.
     */
    @Override
    public boolean onBackPressed() {

        if (isSeeDetailsOpen) {
            return validateBackPress();
        }
        return super.onBackPressed();
    }

    /**
     * Adds the Manage/Restore action only when the screen is hosted by PreferencesActivity, where
     * updateToolbarMenu hides the toolbar's own copy of it.
     */
    @Override
    public void onCreateFragmentOptionsMenu(@NonNull Menu menu) {

        // The item is added with id 0, which is what findItem(0) looks up below.
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            menu.add(0, 0, 0, CCLocalizationManager.STR(
                    CCPurchaseManager.kPurchase().hasPurchased() ? R.string.Manage : R.string.Restore)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // For purchased enterprise accounts the item shows only when the enterprise dashboard
            // is accessible.
            if(CCPurchaseManager.kPurchase().hasPurchased() && CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
                menu.findItem(0).setVisible(CanaryCoreEnterpriseManager.kEnterprise().canAccessEnterpriseDashboard());
            }

            // Order matters: sign-in comes first when no username is known, then manage for
            // purchasers, then restore.
            menu.findItem(0).setOnMenuItemClickListener(menuItem -> {

                if (CCNullSafety.nullOrEmpty(CCPurchaseManager.kPurchase().username())) {
                    CanaryCorePanesManager.kPanes().showAccountListForSignIn();
                    return true;
                }

                if (CCPurchaseManager.kPurchase().hasPurchased()) {
                    CCPurchaseManager.kPurchase().showManageSubscriptionScreen();
                    return true;
                }

                // Unlike restoreOrManagePurchase, this path does not clear purchases first. It
                // resets the fetched flag, prewarms, and posts the state-updated notification so
                // observer redraws the screen.
                CCPurchaseManager.kPurchase().setIsAlreadyFetchedFromServer(false);
                CCPurchaseManager.kPurchase().prewarm();
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, null);

                // Returning false leaves the click unconsumed, so normal options-item handling
                // still receives it.
                return false;
            });
        }
    }

    /**
     * Shared by the toolbar item 0 and the onboarding restore button. The three cases are: no
     * username goes to sign-in, a purchase opens the manage screen, and otherwise a restore runs.
     */
    private void restoreOrManagePurchase() {
        if (CCNullSafety.nullOrEmpty(CCPurchaseManager.kPurchase().username())) {
            CanaryCorePanesManager.kPanes().showAccountListForSignIn();
        } else if (CCPurchaseManager.kPurchase().hasPurchased()) {
            CCPurchaseManager.kPurchase().showManageSubscriptionScreen();
        } else {
            // The restore clears local purchases and the fetched flag before prewarm, so state is
            // fetched again; the posted notification then triggers observer to re-render.
            CCPurchaseManager.kPurchase().clearPurchases();
            CCPurchaseManager.kPurchase().setIsAlreadyFetchedFromServer(false);
            CCPurchaseManager.kPurchase().prewarm();
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, null);
        }
    }

    /**
     * Sizes each plan card for PurchasePlanAdapter from the default display's width in pixels.
     */
    private int calculateItemWidth() {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;

        // Two plans fit side by side after a fixed 192px of spacing
        final int eachPlanWidth = (width - 192) / 2;

        // For example, a 1080px-wide display gives (1080 - 192) / 2 = 444px per plan; integer
        // division drops odd remainders, so 1081px also gives 444.
        return eachPlanWidth;
    }

    /**
     * Wires up both lists, the click handlers, the toolbar and the notification observers, then
     * applies the current purchase state once. Later state changes arrive through the observers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        outlets = FragmentPurchaseBinding.inflate(inflater, container, false);

        // Pro+ owners are forced off the growth tab before the adapter is built, because the
        // adapter's constructor already reads isGrowthTabSelected.
        boolean isProPlus = CCPurchaseManager.kPurchase().didPurchaseProPlus();
        if (isProPlus) {
            CCPurchaseManager.kPurchase().isGrowthTabSelected = false;
        }

        // Must be set before either adapter is built, since both take it in their constructors.
        usingInOnboarding = this.getActivity() instanceof LoginActivity;

        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new PurchaseAdapter(usingInOnboarding);
        outlets.recyclerView.setAdapter(adapter);

        outlets.recyclerViewForPlans.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // The callback stores the chosen plan and redraws the free-trial view on the main thread.
        // That redraw also updates the toolbar title, which depends on the selection.
        purchasePlanAdapter = new PurchasePlanAdapter(calculateItemWidth(), usingInOnboarding, (pId, isLifetime) -> {
            this.selectedPlanId = pId;
            this.selectedIsLifetime = isLifetime;
            Executor.executeOnMainThread(this::updateFreeTrialView);
        });
        outlets.recyclerViewForPlans.setAdapter(purchasePlanAdapter);


        // Keeps the plan header in step with horizontal scrolling, but only on the growth tab.
        // Owners of a subscription bundle always see "For All Platforms"; the prefix "Upgrade " is
        // added whenever a purchase exists.
        outlets.recyclerViewForPlans.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // An early return keeps the scroll-position rule below from overriding the
                // all-platforms label for bundle owners.
                if (CCPurchaseManager.kPurchase().isGrowthTabSelected) {
                    if (CCPurchaseManager.kPurchase().hasPurchaseSubscriptionBundleV2() || CCPurchaseManager.kPurchase().hasPurchaseSubscriptionBundle() || CCPurchaseManager.kPurchase().hasPurchasedGrowthYearlyBundle()) {
                        outlets.headerForPlans.setText((CCPurchaseManager.kPurchase().hasPurchased() ? CCLocalizationManager.STR(R.string.Upgrade) + " " : "") + CCLocalizationManager.STR(R.string.For_All_Platforms));
                        return;
                    }
                }
                if (CCPurchaseManager.kPurchase().isGrowthTabSelected) {

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {

                        // Positions 0 and 1 are labelled Android and later ones all platforms; for
                        // example, scrolling until position 2 is first fully visible switches the
                        // label. When no card is fully visible this returns -1, which also counts
                        // as below 2.
                        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (firstVisibleItem < 2 && !showsOnlyAllPlatformPlans()) {
                            outlets.headerForPlans.setText((CCPurchaseManager.kPurchase().hasPurchased() ? CCLocalizationManager.STR(R.string.Upgrade) + " " : "") + CCLocalizationManager.STR(R.string.For_Android));
                        } else {
                            outlets.headerForPlans.setText((CCPurchaseManager.kPurchase().hasPurchased() ? CCLocalizationManager.STR(R.string.Upgrade) + " " : "") + CCLocalizationManager.STR(R.string.For_All_Platforms));
                        }
                    }
                }
            }
        });
        // All three account views below open the same sign-in account list.
        setAccountSelection();
        outlets.selectAccountLayout.setOnClickListener(v -> {
            CanaryCorePanesManager.kPanes().showAccountListForSignIn();
        });
        outlets.usernameForSelectedAccount.setOnClickListener(v -> {
            CanaryCorePanesManager.kPanes().showAccountListForSignIn();
        });

        outlets.purchasedPlanDetails.setOnClickListener(v -> {
            CanaryCorePanesManager.kPanes().showAccountListForSignIn();

        });
        // Buys whichever plan was last reported by the plan adapter's callback.
        outlets.trialButton.setOnClickListener(v -> {
            purchaseSelectedPlan();
        });
        outlets.termsOfService.setOnClickListener(v -> {
            CanaryCoreContextManager.kContext().openUri("https://mailapp.example/terms.html");
        });
        outlets.privacyPolicy.setOnClickListener(v -> {
            CanaryCoreContextManager.kContext().openUri("https://mailapp.example/privacy.html");
        });
        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(getContext(), outlets.toolbar);
        // Mirrors onBackPressed: the first tap closes an open details panel, and only a later tap
        // goes back in the activity.
        outlets.toolbar.setNavigationOnClickListener(v -> {
            if (isSeeDetailsOpen) {
                validateBackPress();
                return;
            }
            getActivity().onBackPressed();
        });


        // In onboarding there is no back arrow; the toolbar and plan list get space_m spacing
        // instead, and a standalone restore button replaces toolbar item 0.
        if (usingInOnboarding) {

            outlets.toolbar.setNavigationIcon(null);
            outlets.toolbar.setContentInsetsRelative(0, 0);

            int padding = getResources().getDimensionPixelSize(R.dimen.space_m);

            outlets.toolbar.setPaddingRelative(padding, 0, padding, 0);

            ViewGroup.MarginLayoutParams linearParams = (ViewGroup.MarginLayoutParams) outlets.recyclerViewForPlans.getLayoutParams();
            linearParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.space_m);
            outlets.recyclerViewForPlans.setLayoutParams(linearParams);

            outlets.onboardingRestore.setVisibility(View.VISIBLE);
            outlets.onboardingRestore.setOnClickListener(v -> {
                restoreOrManagePurchase();
            });


        }
        // Relies on the toolbar menu from the layout having at least two items. Item 1 is
        // Skip/Continue and item 0 is Restore/Manage; updateToolbarMenu sets their titles and
        // visibility.
        outlets.toolbar.getMenu().getItem(1).setOnMenuItemClickListener(new CCMenuItemSafeClickListener(() -> {
            finishOnboarding();
            return true;
        }));

        outlets.toolbar.getMenu().getItem(0).setOnMenuItemClickListener(new CCMenuItemSafeClickListener(() -> {
            restoreOrManagePurchase();
            return true;
        }));
        updateToolbarMenu();
        setPurchaseString();
        // Without V3 pricing the growth tab sells the Pro plan, so its label changes to match the
        // feature list refresh builds.
        if (!showsV3Plans(usingInOnboarding)) {

            outlets.growth.setText("Pro");
        } else {

            outlets.growth.setText("Growth");
        }
        // Lifetime owners and enterprise accounts have nothing to buy, so the plan header, plan
        // list and terms are hidden.
        updateUIVisibilityForLifetimePurchase(CCPurchaseManager.kPurchase().didPurchaseLifeTime() || CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated() ? View.GONE : View.VISIBLE);
        // Shared handler for purchase-state and refer-friend notifications. On the main thread it
        // repeats the initial setup steps against fresh state, then rebuilds the lists through
        // refresh. It is kept in a field so onDestroy can remove the same instance.
        observer = (observable, o) -> {
            Executor.executeOnMainThread(() -> {
                boolean isProPlus1 = CCPurchaseManager.kPurchase().didPurchaseProPlus();
                if (isProPlus1) {
                    CCPurchaseManager.kPurchase().isGrowthTabSelected = false;
                }
                updateToolbar();
                validate();
                updateToolbarMenu();
                if (!showsV3Plans(usingInOnboarding)) {

                    outlets.growth.setText("Pro");
                } else {

                    outlets.growth.setText("Growth");
                }
                updateUIVisibilityForLifetimePurchase(CCPurchaseManager.kPurchase().didPurchaseLifeTime() || CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated() ? View.GONE : View.VISIBLE);
                setPurchaseString();
                updateTabLayout();
                // While a purchase is running, the details panel is closed and a progress bar
                // replaces the feature list and bottom bar.
                if (CCPurchaseManager.kPurchase().getIsPurchasing()) {
                    if (isSeeDetailsOpen) {
                        validateBackPress();
                    }
                    outlets.progressBar.setVisibility(View.VISIBLE);
                    outlets.recyclerView.setVisibility(View.GONE);
                    outlets.purchaseBottomView.setVisibility(View.GONE);
                } else {
                    outlets.recyclerView.setVisibility(View.VISIBLE);
                    outlets.purchaseBottomView.setVisibility(View.VISIBLE);
                    outlets.progressBar.setVisibility(View.GONE);
                }

                outlets.username.setText(CCPurchaseManager.kPurchase().username());

                // Runs after the visibility changes, so the rebuilt lists and the free-trial view
                // reflect the state just read.
                refresh();
                setAccountSelection();


            });
        };
        // Lets other screens close the details panel by posting this notification.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationDismissDeviceList, (observable, o) -> {
            Executor.executeOnMainThread(() -> {
                validateBackPress();
            });
        });
        // Pushes the manager's current devices into deviceListAdapter, which the details-panel
        // click handler creates.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationUpdateDeviceList, (observable, o) -> {

            Executor.executeOnMainThread(() -> {
                ArrayList<CCPurchaseDevice> list = CCPurchaseManager.kPurchase().devices();
                deviceListAdapter.updateData(list);

            });
        });
        // A non-null payload is cast to boolean and stored on the adapter; the tab layout and
        // lists are then refreshed either way.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseSeeOtherPlan, (observable, o) -> {
            Executor.executeOnMainThread(() -> {
                if (o != null) {

                    adapter.seeOtherPlans = (boolean) o;
                }
                updateTabLayout();
                refresh();
            });
        });
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
        // Product updates only need the lists rebuilt; the guard skips that when no binding
        // exists.
        productsObserver = (observable, o) -> {
            Executor.executeOnMainThread(() -> {
                if (outlets != null) {
                    refresh();
                }
            });
        };
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseProductsUpdated, productsObserver);
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationReferFriendUpdated, observer);

        updateTabLayout();
        // Opens the details panel over the plan list. When the device-limit popup has been shown,
        // the panel shows the limit message instead of plan details.
        outlets.purchasedString.setOnClickListener(v -> {
            outlets.layout.setVisibility(View.GONE);
            isSeeDetailsOpen = true;
            // In the device-limit case titleForDetails is given text but not made visible here,
            // unlike the other branch.
            if (CCPurchaseManager.kPurchase().getShownDeviceLimitPopup()) {
                outlets.purchasedStringForDetails.setVisibility(View.GONE);
                outlets.purchasedPlanDetails.setVisibility(View.GONE);
                outlets.titleForDetails.setText(CCLocalizationManager.STR(R.string.Device_Limit_Reached));
            } else {
                outlets.titleForDetails.setVisibility(View.VISIBLE);
                outlets.purchasedStringForDetails.setVisibility(View.VISIBLE);
                outlets.purchasedPlanDetails.setVisibility(View.VISIBLE);
                updateToolbar();
            }

            outlets.purchasedStringForDetails.setText(getPurchasedString());
            outlets.purchaseBottomView.setVisibility(View.GONE);
            outlets.purchasedDetailsLayout.setVisibility(View.VISIBLE);


            if (CCPurchaseManager.kPurchase().getShownDeviceLimitPopup()) {
                outlets.deviceLimitWarning.setVisibility(View.VISIBLE);
            } else {
                outlets.deviceLimitWarning.setVisibility(View.GONE);

            }

            outlets.username.setText(CCPurchaseManager.kPurchase().username());

            outlets.purchasedPlanName.setText(CCPurchaseManager.kPurchase().getPlanString() + " : " + CCPurchaseManager.kPurchase().getPurchaseString());
            outlets.deviceListRecyclerView.setVisibility(CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated() ? View.GONE : View.VISIBLE);
            outlets.deviceTitle.setVisibility(CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated() ? View.GONE : View.VISIBLE);
            // Lifetime and enterprise plans have no renewal date. Enterprise accounts also show
            // the enterprise email, a team plan name, and no device warning.
            if (CCPurchaseManager.kPurchase().didPurchaseLifeTime() || CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
                outlets.renews.setVisibility(View.GONE);
                if(CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
                    outlets.username.setText(CanaryCoreEnterpriseManager.kEnterprise().enterpriseEmail);
                    outlets.purchasedPlanName.setText("Mailapp "+ CCPurchaseManager.kPurchase().getPlanString() + ": "
                            + CCLocalizationManager.STR(R.string.Teams));
                    outlets.deviceLimitWarning.setVisibility(View.GONE);
                }
            } else {
                outlets.renews.setVisibility(View.VISIBLE);
                // Renewal text comes from the stored expiry time, read as epoch milliseconds into
                // a Date.
                outlets.renewsDesc.setText(CCLocalizationManager.STR(R.string.Renews) + " " + CanaryCoreUtilitiesManager.kUtils().expiryDescription(new Date(CanaryCoreUserDefaults.kDefaults().getLong("expiryTimeSubscription"))));
            }

            // This block runs last, so the device count decides the final visibility of the device
            // list and title. An empty list hides both, and a non-empty list shows them with a new
            // adapter each time the panel opens.
            ArrayList<CCPurchaseDevice> list = CCPurchaseManager.kPurchase().devices();
            if (list.size() == 0) {
                outlets.deviceListRecyclerView.setVisibility(View.GONE);
                outlets.deviceTitle.setVisibility(View.GONE);
            } else {
                outlets.deviceListRecyclerView.setVisibility(View.VISIBLE);
                outlets.deviceTitle.setVisibility(View.VISIBLE);
                outlets.deviceListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                deviceListAdapter = new DeviceListAdapter(getContext(), list);
                outlets.deviceListRecyclerView.setAdapter(deviceListAdapter);
            }


        });

        return outlets.getRoot();
    }

    /**
     * Title precedence: "Current Plan" for lifetime owners, enterprise Pro+ accounts or an open
     * details panel; then a free-trial title with the plan's trial days during onboarding when the
     * selected subscription is eligible; otherwise the upgrade title.
     */
    private String updateToolbar() {
        String title = CCLocalizationManager.STR(R.string.Upgrade_Canary_Mail);
        if (CCPurchaseManager.kPurchase().didPurchaseLifeTime() || (CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated() && CanaryCoreEnterpriseManager.kEnterprise().hasProPlus()) || isSeeDetailsOpen) {
            title = CCLocalizationManager.STR(R.string.Current_Plan);
        } else if (usingInOnboarding && !selectedIsLifetime && !CCNullSafety.nullOrEmpty(selectedPlanId) && CCPurchaseManager.kPurchase().isEligibleForFreeTrial(selectedPlanId)) {

            title = String.format(CCLocalizationManager.STR(R.string.Start_free_trial_title), CCPurchaseManager.kPurchase().freeTrialDays(selectedPlanId));
        }
        outlets.title.setText(title);
        outlets.titleForDetails.setText(title);
        // The toolbar's own title is blanked because the text is shown in the separate title
        // views.
        outlets.toolbar.setTitle("");

        // Inside PreferencesActivity the app bar and both title views are hidden; the returned
        // title is still used by fragmentTitle.
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            outlets.appBar.setVisibility(View.GONE);
            outlets.title.setVisibility(View.GONE);
            outlets.titleForDetails.setVisibility(View.GONE);
        }
        return title;
    }


    /**
     * Unregisters the observers added in onCreateView so notifications stop reaching this
     * destroyed fragment; device-list observers are removed for that key in one call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationReferFriendUpdated, observer);
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseSeeOtherPlan, observer);
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseProductsUpdated, productsObserver);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationUpdateDeviceList);
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("PurchaseFragment", getContext());
    }

    /**
     * Checks the toggle button matching the stored flag. Checking a button fires the listener
     * added in updateTabLayout, which then refreshes the lists.
     */
    public void updateTabLayoutItem() {
        if (CCPurchaseManager.kPurchase().isGrowthTabSelected) {
            outlets.tabLayout.check(R.id.growth);

        } else {

            outlets.tabLayout.check(R.id.proPlus);
        }
    }

    /**
     * The post runs after the first layout pass, when heights are measured. It then shrinks the
     * main layout by the bottom bar's height.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        outlets.recyclerView.post(() -> {
            outlets.layout.getLayoutParams().height = outlets.layout.getHeight() - outlets.purchaseBottomView.getHeight();
        });
    }


    /**
     * Rebuilds the feature list and plan list, then the free-trial view, which depends on the plan
     * selection.
     */
    @Override
    public void refresh() {

        adapter.refresh();
        purchasePlanAdapter.updateList();

        updateFreeTrialView();

    }

    /**
     * Returns true only when it actually closed the panel, which is how onBackPressed knows the
     * press was consumed.
     */
    public boolean validateBackPress() {
        if (isSeeDetailsOpen) {
            isSeeDetailsOpen = false;
            outlets.layout.setVisibility(View.VISIBLE);
            outlets.purchaseBottomView.setVisibility(View.VISIBLE);
            outlets.purchasedDetailsLayout.setVisibility(View.GONE);
            updateToolbar();
            return true;
        }
        return false;
    }

    /**
     * Onboarding always counts as all-platform-only, whatever the manager reports.
     */
    private boolean showsOnlyAllPlatformPlans() {
        return usingInOnboarding || CCPurchaseManager.kPurchase().showOnlyAllPlatformPlan();
    }

    /**
     * Static so the nested adapter can call it; onboarding always uses V3 plans.
     */
    private static boolean showsV3Plans(boolean usingInOnboarding) {
        return usingInOnboarding || CCPurchaseManager.kPurchase().useV3Pricing();
    }

    /**
     * Hides the tabs for lifetime, Pro+ and enterprise accounts, which have no plan to choose.
     * Otherwise it attaches the checked listener and syncs the checked button to the stored flag.
     */
    private void updateTabLayout() {


        if (CCPurchaseManager.kPurchase().didPurchaseLifeTime() || CCPurchaseManager.kPurchase().didPurchaseProPlus() || CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
            outlets.tabLayout.setVisibility(View.GONE);

        } else {
            outlets.tabLayout.setVisibility(View.VISIBLE);

            // Only checked events act; the uncheck event for the other button is ignored. The flag
            // is stored before refresh, because refresh reads it.
            outlets.tabLayout.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
                if (isChecked) {
                    if (checkedId == R.id.growth) {

                        CCPurchaseManager.kPurchase().isGrowthTabSelected = true;

                        refresh();
                        // The growth header says "For All Platforms" for bundle owners or in
                        // all-platform-only mode, and "For Android" otherwise, matching the scroll
                        // listener's rule at the start of the list.
                        if (CCPurchaseManager.kPurchase().hasPurchaseSubscriptionBundleV2() || CCPurchaseManager.kPurchase().hasPurchaseSubscriptionBundle() || CCPurchaseManager.kPurchase().hasPurchasedGrowthYearlyBundle() || showsOnlyAllPlatformPlans()) {
                            outlets.headerForPlans.setText((CCPurchaseManager.kPurchase().hasPurchased() ? CCLocalizationManager.STR(R.string.Upgrade) + " " : "") + CCLocalizationManager.STR(R.string.For_All_Platforms));
                            return;
                        }
                        outlets.headerForPlans.setText((CCPurchaseManager.kPurchase().hasPurchased() ? CCLocalizationManager.STR(R.string.Upgrade) + " " : "") + CCLocalizationManager.STR(R.string.For_Android));

                    } else if (checkedId == R.id.proPlus) {
                        CCPurchaseManager.kPurchase().isGrowthTabSelected = false;
                        refresh();
                        outlets.headerForPlans.setText((CCPurchaseManager.kPurchase().hasPurchased() ? CCLocalizationManager.STR(R.string.Upgrade) + " " : "") + CCLocalizationManager.STR(R.string.For_All_Platforms));

                    }
                }

            });
            // Called after the listener is attached, so checking the stored tab triggers its
            // refresh and header update.
            updateTabLayoutItem();
        }

    }

    /**
     * Takes a View visibility constant and applies it to the plan header, plan list and terms
     * together.
     */
    private void updateUIVisibilityForLifetimePurchase(int view) {

        outlets.headerForPlans.setVisibility(view);
        outlets.recyclerViewForPlans.setVisibility(view);
        outlets.termsLayout.setVisibility(view);
    }

    /**
     * Once a purchase exists during onboarding, leaves onboarding for the main window; it has no
     * effect in other hosts.
     */
    private void validate() {
        if (CCPurchaseManager.kPurchase().hasPurchased()) {
            if (getActivity() instanceof LoginActivity)
                CanaryCorePanesManager.kPanes().hideOnboardingWindowAndShowMainWindow();
        }
    }

    /**
     * Four cases: an in-store trial shows "started free trial" with Pro+ or Growth, a purchase
     * shows the purchased plan, a device-limit popup shows the limit text, and otherwise the line
     * is hidden. Each visible text gets a coloured "See details" suffix.
     */
    private void setPurchaseString() {
        if (CCPurchaseManager.kPurchase().hasPurchased() && CCPurchaseManager.kPurchase().isInStoreTrialPeriod()) {

            // Any trial purchase that is not Pro+ is named Growth here.
            String planName = CCPurchaseManager.kPurchase().didPurchaseProPlus() ? "Pro+" : "Growth";
            SpannableString spannableString = getSpannableString(String.format(CCLocalizationManager.STR(R.string.Started_free_trial), planName));
            outlets.purchasedString.setText(spannableString);
            outlets.purchasedString.setVisibility(View.VISIBLE);

        } else if (CCPurchaseManager.kPurchase().hasPurchased()) {
            SpannableString spannableString = getSpannableString(getPurchasedString());
            outlets.purchasedString.setText(spannableString);
            outlets.purchasedString.setVisibility(View.VISIBLE);


        } else if (CCPurchaseManager.kPurchase().getShownDeviceLimitPopup()) {
            outlets.purchasedString.setVisibility(View.VISIBLE);

            outlets.purchasedString.setText(getSpannableString(CCLocalizationManager.STR(R.string.Device_Limit_Reached)));
        } else {
            outlets.purchasedString.setVisibility(View.GONE);

        }
    }

    /**
     * Formats the localized purchased-plan template with the manager's plan name; the details
     * panel uses the same text.
     */
    private String getPurchasedString() {
        return String.format(CCLocalizationManager.STR(R.string.purchased_string), CCPurchaseManager.kPurchase().getPlanString());
    }

    /**
     * Appends a space and the "See details" label, then colours just that label.
     */
    private SpannableString getSpannableString(String purchasedPlanString) {

        String seeDetails = CCLocalizationManager.STR(R.string.See_details);
        String fullString = purchasedPlanString + " " + seeDetails;
        SpannableString spannableString = new SpannableString(fullString);
        String See_details_string = CCLocalizationManager.STR(R.string.See_details);
        // indexOf finds the label's first occurrence. For example, with a 13-character plan text
        // and an 11-character label, the label starts at 14 and the span covers 14 to 25.
        int detailsIndex = fullString.indexOf(See_details_string);
        // API 31 and above uses the system accent colour; older versions use the app's
        // colorPrimary. SPAN_EXCLUSIVE_EXCLUSIVE stops text typed at either edge from taking the
        // colour.
        spannableString.setSpan(Build.VERSION.SDK_INT >= 31 ? new ForegroundColorSpan(ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), android.R.color.system_accent1_200)) : new ForegroundColorSpan(ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), R.color.colorPrimary)), detailsIndex, detailsIndex + See_details_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Kept as fields so onDestroy can pass the same instances to removeObserver.
     */
    Observer observer;
    Observer productsObserver;

    /**
     * Shows the trial call-to-action only during onboarding, for a user with no purchase and no
     * enterprise login who has selected a plan. The text changes for lifetime plans,
     * trial-eligible subscriptions and paid-only subscriptions.
     */
    private void updateFreeTrialView() {
        if (outlets == null)
            return;
        // Any failed condition hides the view and skips the toolbar updates at the end.
        if (!usingInOnboarding || CCPurchaseManager.kPurchase().hasPurchased() || CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated() || CCNullSafety.nullOrEmpty(selectedPlanId)) {
            outlets.freeTrialView.setVisibility(View.GONE);
            return;
        }
        outlets.freeTrialView.setVisibility(View.VISIBLE);
        // Lifetime plans never count as trial-eligible, whatever the manager says for that id.
        boolean isEligibleForFreeTrial = !selectedIsLifetime && CCPurchaseManager.kPurchase().isEligibleForFreeTrial(selectedPlanId);
        boolean isEligibleForGrowthYearly = CCPurchaseManager.kPurchase().isEligibleForFreeTrial("com.canary.android.growth.bundle");
        boolean isEligibleForProPlus = CCPurchaseManager.kPurchase().isEligibleForFreeTrial("com.canary.android.pro.plus");
        // The expiry label hint depends on two fixed reference plans. If neither is
        // trial-eligible, the label is GONE and takes no space; if either is, it is INVISIBLE and
        // keeps its space, so the layout stays the same when switching plans.
        boolean showFreeTrialExpireLabel = !isEligibleForGrowthYearly && !isEligibleForProPlus;
        if (selectedIsLifetime) {

            outlets.trialSubtitle.setText(String.format(CCLocalizationManager.STR(R.string.Unlock_lifetime_access), CCPurchaseManager.kPurchase().lifetimePriceOnly(selectedPlanId)));
            outlets.trialButton.setText(CCLocalizationManager.STR(R.string.Buy_Now));
            // Lifetime plans show a one-time price with Buy Now.
            outlets.trialExpireLabel.setVisibility(showFreeTrialExpireLabel ? View.GONE : View.INVISIBLE);
        } else if (isEligibleForFreeTrial) {

            outlets.trialSubtitle.setText(String.format(CCLocalizationManager.STR(R.string.Start_today_for_free), CCPurchaseManager.kPurchase().freeTrialPrice(selectedPlanId), CCPurchaseManager.kPurchase().yearlyPriceOnly(selectedPlanId)));
            outlets.trialButton.setText(CCLocalizationManager.STR(R.string.Start_Free_Trial));
            outlets.trialExpireLabel.setVisibility(View.VISIBLE);
        } else {

            outlets.trialSubtitle.setText(String.format(CCLocalizationManager.STR(R.string.Subscription_billed_yearly), CCPurchaseManager.kPurchase().yearlyPriceOnly(selectedPlanId)));
            outlets.trialButton.setText(CCLocalizationManager.STR(R.string.Buy_Now));
            outlets.trialExpireLabel.setVisibility(showFreeTrialExpireLabel ? View.GONE : View.INVISIBLE);
        }
        // The toolbar title can show free-trial days for the selection, so it is redrawn after
        // every selection change.
        updateToolbar();
        updateToolbarMenu();
    }

    /**
     * Sets up the two toolbar items and the onboarding restore button for the current host and
     * purchase state. Items are addressed by index: 0 is Restore/Manage and 1 is Skip/Continue.
     */
    private void updateToolbarMenu() {
        // Skip/Continue exists only in onboarding, and reads Continue once a purchase exists.
        outlets.toolbar.getMenu().getItem(1).setVisible(usingInOnboarding);
        if (usingInOnboarding) {
            outlets.toolbar.getMenu().getItem(1).setTitle(CCLocalizationManager.STR(CCPurchaseManager.kPurchase().hasPurchased() ? R.string.Continue : R.string.Skip));
        }
        if (CCPurchaseManager.kPurchase().hasPurchased()) {
            if(CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
                outlets.toolbar.getMenu().getItem(0).setVisible(CanaryCoreEnterpriseManager.kEnterprise().canAccessEnterpriseDashboard());
            }
            outlets.toolbar.getMenu().getItem(0).setTitle(CCLocalizationManager.STR(R.string.Manage));
        } else {
            outlets.toolbar.getMenu().getItem(0).setTitle(CCLocalizationManager.STR(R.string.Restore));
        }
        // In PreferencesActivity the options menu from onCreateFragmentOptionsMenu carries
        // Manage/Restore, so the toolbar copy is hidden.
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            setHasOptionsMenu(true);
            outlets.toolbar.getMenu().getItem(0).setVisible(false);
        }
        // In onboarding the standalone button replaces item 0. Lifetime owners see Manage only
        // with enterprise dashboard access; everyone else always sees Manage or Restore.
        if (usingInOnboarding) {
            outlets.toolbar.getMenu().getItem(0).setVisible(false);
            if (CCPurchaseManager.kPurchase().didPurchaseLifeTime()) {
                outlets.onboardingRestore.setVisibility(CanaryCoreEnterpriseManager.kEnterprise().canAccessEnterpriseDashboard() ? View.VISIBLE : View.GONE);
                outlets.onboardingRestore.setText(CCLocalizationManager.STR(R.string.Manage));
            } else {
                outlets.onboardingRestore.setVisibility(View.VISIBLE);
                outlets.onboardingRestore.setText(CCLocalizationManager.STR(CCPurchaseManager.kPurchase().hasPurchased() ? R.string.Manage : R.string.Restore));
            }
        }
    }


    /**
     * Does nothing until a plan is selected. Lifetime plans go to the one-time purchase flow;
     * subscriptions pass their trial eligibility to the subscription flow.
     */
    private void purchaseSelectedPlan() {
        if (CCNullSafety.nullOrEmpty(selectedPlanId)) {
            return;
        }
        try {
            if (selectedIsLifetime) {

                CCPurchaseManager.kPurchase().handleLifeTimePurchase(selectedPlanId);
            } else {

                // Eligibility is checked at tap time, so it matches what the free-trial view
                // showed for the same plan.
                CCPurchaseManager.kPurchase().handleSubscriptionPurchase(selectedPlanId, CCPurchaseManager.kPurchase().isEligibleForFreeTrial(selectedPlanId));
            }
        } catch (Exception e) {
            // If the purchase call throws, the purchasing flag is cleared so the progress state
            // does not stick, a toast is shown, and the message is logged.
            CCPurchaseManager.kPurchase().setIsPurchasing(false);
            Toast.makeText(CanaryCoreContextManager.kApplicationContext(), "Error While Purchasing ", Toast.LENGTH_LONG).show();
            CCLog.d("[Purchase]", "Error: " + e.getMessage());

        }
    }

    /**
     * The select-account row is hidden in every branch. Only the username line changes: it is
     * visible only to users with no purchase and no enterprise login who have a stored username.
     */
    private void setAccountSelection() {
        if (CCPurchaseManager.kPurchase().hasPurchased() || CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
            outlets.selectAccountLayout.setVisibility(View.GONE);
            outlets.usernameForSelectedAccount.setVisibility(View.GONE);
        } else if (CCNullSafety.nullOrEmpty(CCPurchaseManager.kPurchase().username())) {
            outlets.selectAccountLayout.setVisibility(View.GONE);
            outlets.usernameForSelectedAccount.setVisibility(View.GONE);
        } else {
            // In this case the username line shows the purchase manager's current username and
            // opens the account list when tapped.
            outlets.selectAccountLayout.setVisibility(View.GONE);
            outlets.usernameForSelectedAccount.setVisibility(View.VISIBLE);
            outlets.usernameForSelectedAccount.setText(CCPurchaseManager.kPurchase().username());
        }

    }
}
