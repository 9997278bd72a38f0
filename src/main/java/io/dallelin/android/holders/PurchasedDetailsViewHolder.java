/*
 * Binds one purchase row in a list. A detail named deviceLimit becomes a short devices entry; any
 * other detail shows the plan, the account name, a devices link and, for subscriptions, the
 * renewal date. An observer made in the constructor reruns updateVisibility whenever a
 * purchase-state update is posted, so the progress bar and the content follow the purchase
 * manager's purchasing flag. registerObserver and unregisterObserver do nothing while a purchase
 * is in progress, which leaves the observer attached for that whole time.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.ViewHolderPurchasedDetailsBinding;
import io.dallelin.android.objects.CCPurchaseDetail;

import java.util.Date;
import java.util.Observer;

import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;

import shared.CCPurchaseManager;

public class PurchasedDetailsViewHolder extends RecyclerView.ViewHolder {

    /**
     * The constructor, registerObserver and unregisterObserver all use this one instance, so the
     * object added is the same object removed.
     */
    private Observer observer;
    public ViewHolderPurchasedDetailsBinding outlets;

    public PurchasedDetailsViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderPurchasedDetailsBinding.bind(itemView);
        // The notification may arrive on any thread, so the view changes are posted to the main
        // thread.
        observer = (o, arg) -> Executor.executeOnMainThread(this::updateVisibility);
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    public void registerObserver() {
        if (CCPurchaseManager.kPurchase().getIsPurchasing())
            return;

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    public void unregisterObserver() {
        if (CCPurchaseManager.kPurchase().getIsPurchasing())
            return;

        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    /**
     * While purchasing, the spinner shows only if the manager also reports a purchase, and visible
     * content becomes INVISIBLE so it keeps its space. Otherwise the spinner is removed and the
     * content shown again. Only VISIBLE and INVISIBLE are swapped, so a layout set to GONE
     * elsewhere stays GONE.
     */
    public void updateVisibility() {
        if (CCPurchaseManager.kPurchase().getIsPurchasing()) {
            if (CCPurchaseManager.kPurchase().hasPurchased()) {
                outlets.progressBar.setVisibility(View.VISIBLE);
            } else {
                outlets.progressBar.setVisibility(View.GONE);
            }
            if (outlets.layout.getVisibility() == View.VISIBLE)
                outlets.layout.setVisibility(View.INVISIBLE);
        } else {
            outlets.progressBar.setVisibility(View.GONE);
            if (outlets.layout.getVisibility() == View.INVISIBLE)
                outlets.layout.setVisibility(View.VISIBLE);
        }
    }

    public void updateWithPurchase(CCPurchaseDetail purchase) {
        // A deviceLimit detail gets a reduced row: the plan details are hidden and only the
        // devices link is wired. The early return skips every plan field.
        if (purchase.name != null && purchase.name.equals("deviceLimit")){
            outlets.planDetails.setVisibility(View.GONE);
            updateVisibility();
            outlets.devices.setOnClickListener(v -> {
                CanaryCorePanesManager.kPanes().showDeviceListFragment();
            });
            return;
        }
        outlets.planDetails.setVisibility(View.VISIBLE);
        outlets.username.setText(CCPurchaseManager.kPurchase().username());
        outlets.devices.setOnClickListener(v -> {
            CanaryCorePanesManager.kPanes().showDeviceListFragment();
        });
        outlets.devicesLayout.setVisibility(View.VISIBLE);
        // Lifetime plans never renew, so the other-plan, renews and arrow views are hidden. An
        // authenticated enterprise account shows its enterprise email in place of the username and
        // hides the devices row.
        if (purchase.isLifetime) {
            outlets.planDetails.setOnClickListener(v -> {
                CanaryCorePanesManager.kPanes().showAccountListForSignIn();
            });
            if (CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()){
                outlets.username.setText(CanaryCoreEnterpriseManager.kEnterprise().enterpriseEmail);
                outlets.plan.setText("Canary Pro: Enterprise");
                outlets.devicesLayout.setVisibility(View.GONE);
            }
            else {
                outlets.plan.setText(CCPurchaseManager.kPurchase().getPurchaseString());
            }
            outlets.otherPlan.setVisibility(View.GONE);
            outlets.renews.setVisibility(View.GONE);
            outlets.leftArrow.setVisibility(View.GONE);
        } else {
            outlets.plan.setText(CCPurchaseManager.kPurchase().getPurchaseString());
            outlets.otherPlan.setVisibility(View.VISIBLE);
            outlets.renews.setVisibility(View.VISIBLE);
            outlets.leftArrow.setVisibility(View.VISIBLE);
            // The stored subscription expiry is passed to new Date as epoch milliseconds.
            outlets.renewsDesc.setText("Renews " + CanaryCoreUtilitiesManager.kUtils().expiryDescription(new Date(CanaryCoreUserDefaults.kDefaults().getLong("expiryTimeSubscription"))));
            outlets.planDetails.setOnClickListener(v -> CanaryCorePanesManager.kPanes().showAccountListForSignIn());
            // Posts a see-other-plan notification with true as its payload for its listeners to
            // act on.
            outlets.planDetailsDesc.setOnClickListener(v -> CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationPurchaseSeeOtherPlan, true));
        }
        updateVisibility();
    }
}
