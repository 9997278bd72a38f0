/*
 * Shows, hides and recolours a purchase banner from purchase-manager state. Validation runs off
 * the main thread at construction, whenever either registered notification fires, and from update
 * once accumulated time exceeds validateDt. It reads purchase values on that thread and posts all
 * view changes to the main thread. The interval becomes 1 s in the trial's final minute, 60 s
 * before that, and 120 s once expired.
 */
package io.dallelin.android.views;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import async.Executor;
import async.ParallelExecutor;

import com.google.android.material.textview.MaterialTextView;

import io.dallelin.android.R;

import java.lang.ref.WeakReference;
import java.util.Observer;

import managers.CanaryCoreNotificationService;
import managers.render.CCUpdateDelegate;

import shared.CCPurchaseManager;

public class CCBuyNowView implements CCUpdateDelegate {

    private View parent;
    private TextView label;
    Observer observer;
    private double accumDt;
    /**
     * Starts at 0, so until the first validation post sets it, any positive dT triggers another
     * validation.
     */
    private double validateDt;
    private static final double LONG_VALIDATE_DT = 60.0;
    private static final double SHORT_VALIDATE_DT = 1.0;
    private static final double VALIDATE_EXPIRATION_DT = 120.0;

    public CCBuyNowView(View v, TextView t) {
        parent = v;
        label = t;

        WeakReference<CCBuyNowView> weak = new WeakReference<>(this);
        // The observer captures only a weak reference, so its registration with the notification
        // service does not hold this view; validation is skipped once the view is collected.
        observer = (o, arg) -> {
            ParallelExecutor.kAsync().executeAsync(() -> {
                if (weak.get() != null) {
                    weak.get().validate();
                }
            });
        };

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationReferFriendUpdated, observer);

        ParallelExecutor.kAsync().executeAsync(this::validate);
    }

    // Public Methods

    @Override
    public void update(double dT) {
        accumDt += dT;

        // Example: with validateDt 1.0 and 0.4 s frames, the third frame brings accumDt to 1.2,
        // triggers validation and resets it to 0, dropping the 0.2 excess.
        if (accumDt > validateDt) {
            accumDt = 0;
            ParallelExecutor.kAsync().executeAsync(this::validate);
        }
    }

    /**
     * Swaps target views without revalidating; the new views keep their own state until the next
     * validation.
     */
    public void updateViews(ConstraintLayout v, MaterialTextView t) {
        parent = v;
        label = t;
    }

    public void validate() {
        if (CCPurchaseManager.kPurchase().hasPurchased() || CCPurchaseManager.kPurchase().hasPurchaseRecord) {
            Executor.executeOnMainThread(() -> parent.setVisibility(View.GONE));
        }
        else {
            // Values are read before posting, so the main-thread block only applies them to views.
            final boolean expired = CCPurchaseManager.kPurchase().isTrialExpired();
            final long date = CCPurchaseManager.kPurchase().trialExpirationDate().getTime();
            final String trialString = CCPurchaseManager.kPurchase().trialString();

            Executor.executeOnMainThread(() -> {
                if (expired) {
                    parent.setBackgroundColor(Color.RED);
                    validateDt = VALIDATE_EXPIRATION_DT;
                }
                else {
                    parent.setBackgroundColor(parent.getContext().getColor(R.color.highlightColor));

                    // Re-check every second during the last minute of the trial
                    if (date - System.currentTimeMillis() < 60000) {
                        validateDt = SHORT_VALIDATE_DT;
                    }
                    else {
                        validateDt = LONG_VALIDATE_DT;
                    }
                }

                parent.setVisibility(View.VISIBLE);
                label.setText(trialString);
            });
        }
    }
}
