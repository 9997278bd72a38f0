/*
 * Header row of the upgrade screen with a tappable purchase subtitle, a progress bar and a
 * progress text. update picks the purchase flow from the title: a title containing "Year" starts a
 * subscription purchase, and anything else starts a lifetime purchase. Either flow first sends
 * users without a purchase username to account sign-in. updateVisibility maps the purchase
 * manager's in-progress flag to which of these views show, and the purchase-state observer re-runs
 * it on the main thread. The constructor already registers that observer; registerObserver and
 * unregisterObserver add or remove it only when no purchase is in progress.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.ViewHolderNewPurchaseHeaderBinding;

import java.util.Observer;

import managers.CanaryCoreLinkManager;
import managers.CanaryCoreNotificationService;

import objects.CCNullSafety;

import shared.CCPurchaseManager;

public class NewPurchaseViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderNewPurchaseHeaderBinding outlets;

    public NewPurchaseViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderNewPurchaseHeaderBinding.bind(itemView);

        // The observer field is initialised before this constructor body runs, so a non-null
        // observer is registered here.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    private static int convertDpToPixel(int dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Edits the existing margin params in place and keeps the other three margins; the view's
     * layout params must be MarginLayoutParams or the cast throws.
     */
    public static void setMarginTop(View view, int marginTopInPixels) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        layoutParams.setMargins(layoutParams.leftMargin, marginTopInPixels, layoutParams.rightMargin, layoutParams.bottomMargin);
    }

    private Observer observer = (o, arg) -> {
        Executor.executeOnMainThread(() -> {
            updateVisibility();
        });
    };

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

    public void update(String title) {
        outlets.subtitle.setText(title);

        if (title.contains("Year")) {
            // The yearly option gets a 16dp top gap, and the other option gets none.
            int startPadding = convertDpToPixel(16, CanaryCorePanesManager.kPanes().getCurrentActivity());
            outlets.subtitle.setOnClickListener(view -> {
                if (CCNullSafety.nullOrEmpty(CCPurchaseManager.kPurchase().username())) {
                    CanaryCorePanesManager.kPanes().showAccountListForSignIn();
                }
                else {
                    CCPurchaseManager.kPurchase().handleSubscriptionPurchase();
                }
            });
            setMarginTop(outlets.subtitle, startPadding);
        }
        else {
            outlets.subtitle.setOnClickListener(view -> {
                if (CCNullSafety.nullOrEmpty(CCPurchaseManager.kPurchase().username())) {
                    CanaryCorePanesManager.kPanes().showAccountListForSignIn();
                }
                else {
                    CCPurchaseManager.kPurchase().handleLifeTimePurchase();
                }
            });
            setMarginTop(outlets.subtitle, 0);
        }

        updateVisibility();
    }

    public void updateVisibility() {
        if (CCPurchaseManager.kPurchase().getIsPurchasing()) {
            // During a purchase the yearly subtitle turns INVISIBLE, which keeps its space, and
            // the progress widgets are left untouched.
            if (outlets.subtitle.getText().toString().contains("Year")) {
                outlets.subtitle.setVisibility(View.INVISIBLE);
                return;
            }
            outlets.progressBar.setVisibility(View.VISIBLE);
            outlets.subtitle.setVisibility(View.GONE);
            // With no username, the progress text keeps whatever visibility it already had.
            if (!CCNullSafety.nullOrEmpty(CCPurchaseManager.kPurchase().username())) {
                // The progress text shows only while the purchase account's session is still
                // authenticating.
                if (CanaryCoreLinkManager.kLinks().getSession(CCPurchaseManager.kPurchase().username()).isAuthenticating()) {
                    outlets.progressText.setVisibility(View.VISIBLE);
                } else {
                    outlets.progressText.setVisibility(View.GONE);
                }
            }
        }
        else {
            // Outside a purchase, the subtitle is shown again and the progress bar is hidden for
            // either option.
            outlets.subtitle.setVisibility(View.VISIBLE);
            outlets.progressBar.setVisibility(View.GONE);
            if (!outlets.subtitle.getText().toString().contains("Year")) {
                outlets.progressBar.setVisibility(View.GONE);
            }
        }
    }
}
