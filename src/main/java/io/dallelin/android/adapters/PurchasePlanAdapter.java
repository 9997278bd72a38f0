/*
 * Builds the rows of a horizontal plan picker, each a yearly or lifetime plan with its price and
 * an owned flag, all read from the purchase manager, and binds them to purchase plan view holders.
 * updateList rebuilds the list at construction and whenever it is called, then resetSelection
 * settles which plan is selected, then a refresh is posted to the main thread. In selection mode,
 * tapping a plan the user does not own only records it and reports it to the listener. Outside
 * selection mode, the same tap starts a subscription or lifetime purchase. Owned plans get no tap
 * action in either mode.
 */
package io.dallelin.android.adapters;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.holders.PurchasePlanViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import managers.CanaryCoreEnterpriseManager;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCPurchaseManager;

public class PurchasePlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Store IDs counted as lifetime plans; isLifetime is a plain membership test, so a lifetime ID
     * missing here is reported to the listener as not lifetime.
     */
    private static final List<String> kLifetimePlanIds = Arrays.asList(
            "com.canary.purchase.android.lifetime",
            "com.canary.purchase.android.lifetime.v2",
            "com.canary.purchase.universal.lifetime",
            "com.canary.purchase.universal.lifetime.v2",
            "com.canary.android.growth.lifetime.single",
            "com.canary.android.growth.lifetime.bundle",
            "com.canary.android.pro.plus.lifetime.bundle"
    );

    /**
     * Called from resetSelection after each rebuild of the list, and on each tap of an unowned
     * plan in selection mode.
     */
    public interface PlanSelectionListener {
        void onPlanSelected(String planId, boolean isLifetime);
    }

    /**
     * One row: the label shown, the price string, the store ID, the group label, and whether the
     * user already owns the plan, which also decides whether the row can be tapped.
     */
    private class CCPurchasePlanDetails {
        public String planString;
        public String priceString;
        public String planId;
        public String planGroup;
        public boolean isActivePlans;

        public CCPurchasePlanDetails (String planString, String priceString, String planId, String planGroup, boolean isActive) {
            this.planString = planString;
            this.priceString = priceString;
            this.planId = planId;
            this.planGroup = planGroup;
            this.isActivePlans = isActive;
        }

        @Override
        public boolean equals(Object object)
        {
            boolean sameSame = false;

            if (object instanceof CCPurchasePlanDetails)
            {
                // All five fields take part, and the four strings of this instance must be
                // non-null or the equals calls throw.
                sameSame = this.planId.equals(((CCPurchasePlanDetails) object).planId) && this.planGroup.equals(((CCPurchasePlanDetails) object).planGroup) && this.planString.equals(((CCPurchasePlanDetails) object).planString) && this.priceString.equals(((CCPurchasePlanDetails) object).priceString) && this.isActivePlans == ((CCPurchasePlanDetails) object).isActivePlans;
            }

            return sameSame;
        }

        public boolean isLifetime() {
            return kLifetimePlanIds.contains(planId);
        }
    }

    /**
     * Rebuilt from scratch by updateList; adapter positions index straight into it.
     */
    ArrayList<CCPurchasePlanDetails> items = new ArrayList<>();
    /**
     * Pixel width given to every row's layout params in onCreateViewHolder.
     */
    private int itemWidth;
    /**
     * Fixed at construction; it picks the onboarding plan set in updateList and the tap behaviour
     * in onBindViewHolder.
     */
    private final boolean selectionMode;
    private final PlanSelectionListener selectionListener;
    /**
     * Stays null until resetSelection runs on a non-empty list in selection mode.
     */
    private String selectedPlanId;

    public PurchasePlanAdapter(int width) {
        this(width, false, null);
    }

    public PurchasePlanAdapter(int width, boolean selectionMode, PlanSelectionListener listener) {
        itemWidth = width;
        this.selectionMode = selectionMode;
        this.selectionListener = listener;
        // The listener is assigned before this call, so in selection mode it already receives the
        // default plan while the adapter is being constructed.
        updateList();
    }

    /**
     * Adds exactly two rows, yearly first and lifetime second, from the bundle pair chosen by the
     * growth tab flag.
     */
    private void addOnboardingPlans() {
        if (CCPurchaseManager.kPurchase().isGrowthTabSelected) {
            items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Yearly), CCPurchaseManager.kPurchase().subscriptionPrice("com.canary.android.growth.bundle"), "com.canary.android.growth.bundle", "Growth", CCPurchaseManager.kPurchase().hasPurchasedGrowthYearlyBundle()));
            items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Lifetime), CCPurchaseManager.kPurchase().lifeTimePrice("com.canary.android.growth.lifetime.bundle"), "com.canary.android.growth.lifetime.bundle", "Growth", CCPurchaseManager.kPurchase().hasPurchasedGrowthLifetimeBundle() ));
        } else {
            items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Yearly), CCPurchaseManager.kPurchase().subscriptionPrice("com.canary.android.pro.plus"), "com.canary.android.pro.plus", "Pro+", CCPurchaseManager.kPurchase().hasPurchasedProPlusYearlyBundle() ));
            items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Lifetime), CCPurchaseManager.kPurchase().lifeTimePrice("com.canary.android.pro.plus.lifetime.bundle"), "com.canary.android.pro.plus.lifetime.bundle", "Pro+", CCPurchaseManager.kPurchase().hasPurchasedProPlusLifetimeBundle() ));
        }
    }

    /**
     * Keeps the previous plan if its ID is still in the rebuilt list, otherwise falls back to
     * index 0. For example, switching the tab away from growth drops the growth bundle IDs, so the
     * selection moves to the first yearly row of the other pair. An empty list leaves the
     * selection null and skips the listener. The listener is also called when the selection did
     * not change.
     */
    private void resetSelection() {
        if (!selectionMode) return;
        
        CCPurchasePlanDetails selectedPlan = null;
        for (CCPurchasePlanDetails plan : items) {
            if (plan.planId.equals(selectedPlanId)) {
                selectedPlan = plan;
                break;
            }
        }
        if (selectedPlan == null && !items.isEmpty()) {
            selectedPlan = items.get(0);
        }
        selectedPlanId = selectedPlan != null ? selectedPlan.planId : null;
        if (selectionListener != null && selectedPlan != null) {
            selectionListener.onPlanSelected(selectedPlan.planId, selectedPlan.isLifetime());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PurchasePlanViewHolder planViewHolder = (PurchasePlanViewHolder) holder;

        CCPurchasePlanDetails item = items.get(position);
        // Outside selection mode the first row is always drawn highlighted.
        boolean selected = selectionMode
                ? item.planId.equals(selectedPlanId)
                : position == 0;

        planViewHolder.updateWithItem(position, item.planString, item.priceString, item.planGroup, item.isActivePlans, selected);
        // Owned rows never get a click listener here, so a reused holder could keep another row's
        // listener; marking the holder non-recyclable keeps it out of the pool.
        planViewHolder.setIsRecyclable(false);

        if (!item.isActivePlans && selectionMode) {
            planViewHolder.itemView.setOnClickListener(v -> {
                // Updates the selection, reports it, and redraws every row so the previous
                // highlight clears.
                selectedPlanId = item.planId;
                if (selectionListener != null) {
                    selectionListener.onPlanSelected(item.planId, item.isLifetime());
                }
                notifyDataSetChanged();
            });
        } else if (!item.isActivePlans) {
            // Outside selection mode a tap starts the purchase directly
            planViewHolder.itemView.setOnClickListener(v -> {
                try {
                    // The purchase type is chosen by comparing the row label with the localized
                    // Yearly string; any row whose label differs goes down the lifetime path.
                    if (item.planString.equals(CCLocalizationManager.STR(R.string.Yearly))) {
                        CCPurchaseManager.kPurchase().handleSubscriptionPurchase(item.planId);
                    } else {
                        CCPurchaseManager.kPurchase().handleLifeTimePurchase(item.planId);
                    }
                } catch (Exception e) {
                    // On any exception the purchasing flag is cleared, then a toast is shown and
                    // the message is logged.
                    CCPurchaseManager.kPurchase().setIsPurchasing(false);
                    Toast.makeText(CanaryCoreContextManager.kApplicationContext(), "Error While Purchasing ", Toast.LENGTH_LONG).show();
                    CCLog.d("[Purchase]", "Error: " + e.getMessage());
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_holder_purchase_plan, parent, false);

        // Sizes are given in dp and converted with the display density. At a density of 2.0, each
        // row is 160 px tall and has a 32 px gap on its right.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, parent.getResources().getDisplayMetrics());
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(itemWidth, height);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics());
        layoutParams.setMargins(0, 0, margin, 0);
        view.setLayoutParams(layoutParams);

        return new PurchasePlanViewHolder(view);
    }

    /**
     * Rows are added yearly before lifetime, and this order matters because index 0 is the default
     * selection. Users with a lifetime purchase or enterprise authentication get only the Pro+
     * pair. Other users get the onboarding pair in selection mode, or a tiered set chosen by
     * pricing version.
     */
    public void updateList() {
        items.clear();
        if (!CCPurchaseManager.kPurchase().didPurchaseLifeTime() && !CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
            if (selectionMode) {
                addOnboardingPlans();
            }
            else if (CCPurchaseManager.kPurchase().isGrowthTabSelected) {
            if (CCPurchaseManager.kPurchase().useV3Pricing())
            {
                // && binds tighter than ||, so the single-platform pair is shown when the bundle
                // is not owned and all-platform-only is off, or when the single yearly plan is
                // owned. For example, an owner of the single yearly plan still sees it while
                // all-platform-only is on.
                if (!CCPurchaseManager.kPurchase().hasPurchasedGrowthYearlyBundle() && !CCPurchaseManager.kPurchase().showOnlyAllPlatformPlan() || CCPurchaseManager.kPurchase().hasPurchasedGrowthYearlySingle())
                {
                    items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Yearly), CCPurchaseManager.kPurchase().subscriptionPrice("com.canary.android.growth"), "com.canary.android.growth", "Growth", CCPurchaseManager.kPurchase().hasPurchasedGrowthYearlySingle()));
                    items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Lifetime), CCPurchaseManager.kPurchase().lifeTimePrice("com.canary.android.growth.lifetime.single"), "com.canary.android.growth.lifetime.single", "Growth", CCPurchaseManager.kPurchase().hasPurchasedGrowthLifetimeSingle() ));
                }
                // The bundle pair is added in every case at this pricing tier.
                items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Yearly), CCPurchaseManager.kPurchase().subscriptionPrice("com.canary.android.growth.bundle"), "com.canary.android.growth.bundle", "Growth", CCPurchaseManager.kPurchase().hasPurchasedGrowthYearlyBundle()));
                items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Lifetime), CCPurchaseManager.kPurchase().lifeTimePrice("com.canary.android.growth.lifetime.bundle"), "com.canary.android.growth.lifetime.bundle", "Growth", CCPurchaseManager.kPurchase().hasPurchasedGrowthLifetimeBundle() ));
            }
            else if (CCPurchaseManager.kPurchase().useV2Pricing())
            {
                // Same rule as the tier above, using the V2 subscription and bundle ownership
                // checks.
                if (!CCPurchaseManager.kPurchase().hasPurchaseSubscriptionBundleV2() && !CCPurchaseManager.kPurchase().showOnlyAllPlatformPlan() || CCPurchaseManager.kPurchase().hasPurchasedSubscriptionV2())
                {
                    items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Yearly), CCPurchaseManager.kPurchase().subscriptionPrice("com.canary.android.subscription.year.v2"), "com.canary.android.subscription.year.v2", "Pro", CCPurchaseManager.kPurchase().hasPurchasedSubscriptionV2()));
                    items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Lifetime), CCPurchaseManager.kPurchase().lifeTimePrice("com.canary.purchase.android.lifetime.v2"), "com.canary.purchase.android.lifetime.v2", "Pro", CCPurchaseManager.kPurchase().hasPurchasedOneTimeV2() ));
                }
                items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Yearly), CCPurchaseManager.kPurchase().subscriptionPrice("com.canary.purchase.universal.sub"), "com.canary.purchase.universal.sub", "Pro", CCPurchaseManager.kPurchase().hasPurchaseSubscriptionBundleV2()));
                items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Lifetime), CCPurchaseManager.kPurchase().lifeTimePrice("com.canary.purchase.universal.lifetime"), "com.canary.purchase.universal.lifetime", "Pro", CCPurchaseManager.kPurchase().hasPurchasedOneTimeBundleV2() ));
            }
            else
            {
                // Same rule again, using the V1 ownership checks.
                if (!CCPurchaseManager.kPurchase().hasPurchaseSubscriptionBundle() && !CCPurchaseManager.kPurchase().showOnlyAllPlatformPlan() || CCPurchaseManager.kPurchase().hasPurchaseSubscription())
                {
                    items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Yearly), CCPurchaseManager.kPurchase().subscriptionPrice("com.canary.android.subscription.v2"), "com.canary.android.subscription.v2", "Pro", CCPurchaseManager.kPurchase().hasPurchaseSubscription()));
                    items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Lifetime), CCPurchaseManager.kPurchase().lifeTimePrice("com.canary.purchase.android.lifetime"), "com.canary.purchase.android.lifetime", "Pro", CCPurchaseManager.kPurchase().hasPurchasedOneTime() ));
                }
                // This row's label comes from the purchase manager rather than the Yearly
                // resource.
                items.add(new CCPurchasePlanDetails(CCPurchaseManager.kPurchase().getSubscriptionStringForV1AllPlatform(), CCPurchaseManager.kPurchase().subscriptionPrice("com.canary.purchase.universal.sub.v2"), "com.canary.purchase.universal.sub.v2", "Pro", CCPurchaseManager.kPurchase().hasPurchaseSubscriptionBundle()));
                items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Lifetime), CCPurchaseManager.kPurchase().lifeTimePrice("com.canary.purchase.universal.lifetime.v2"), "com.canary.purchase.universal.lifetime.v2", "Pro", CCPurchaseManager.kPurchase().hasPurchasedOneTimeBundle() ));
            }


        } else {
            items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Yearly), CCPurchaseManager.kPurchase().subscriptionPrice("com.canary.android.pro.plus"), "com.canary.android.pro.plus", "Pro+", CCPurchaseManager.kPurchase().hasPurchasedProPlusYearlyBundle() ));
            items.add(new CCPurchasePlanDetails(CCLocalizationManager.STR(R.string.Lifetime), CCPurchaseManager.kPurchase().lifeTimePrice("com.canary.android.pro.plus.lifetime.bundle"), "com.canary.android.pro.plus.lifetime.bundle", "Pro+", CCPurchaseManager.kPurchase().hasPurchasedProPlusLifetimeBundle() ));
        }

        // Runs after the rebuild so the selected ID always refers to a row in the new list.
        resetSelection();
        // The refresh is posted to the main thread, where RecyclerView expects change
        // notifications, so updateList can be called from other threads.
        Executor.executeOnMainThread(() -> notifyDataSetChanged());
        }
    }
}
