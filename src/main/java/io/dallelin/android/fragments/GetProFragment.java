/*
 * Onboarding screen that offers Canary Pro with a price button, a feature list and a skip-to-trial
 * link. The observer created in onCreate is attached in onResume and detached in onPause, so
 * purchase-state updates reach validate only while the screen is resumed. validate also runs when
 * the view is built and on each resume. Buying routes to the login purchase fragment, while the
 * trial link leaves onboarding for the main window.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import async.Executor;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.GetProAdapter;
import io.dallelin.android.databinding.FragmentGetProFragmentBinding;

import java.util.Observer;

import managers.CanaryCoreNotificationService;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

public class GetProFragment extends CCFragment {
    FragmentGetProFragmentBinding outlets;

    GetProAdapter adapter;
    Observer observer;

    /**
     * Shows the progress indicator instead of the buy button while a purchase runs or after one
     * has completed. Once hasPurchased is true it also closes onboarding, so a finished purchase
     * exits this screen on the next validate call.
     */
    private void validate() {

        // Toggle display state
        if (CCPurchaseManager.kPurchase().getIsPurchasing() || CCPurchaseManager.kPurchase().hasPurchased()) {
            outlets.buyCanary.setVisibility(View.GONE);
            outlets.buyProgress.setVisibility(View.VISIBLE);
        } else {
            outlets.buyCanary.setVisibility(View.VISIBLE);
            outlets.buyProgress.setVisibility(View.GONE);
        }

        // Dismiss window
        if (CCPurchaseManager.kPurchase().hasPurchased()) {
            CanaryCorePanesManager.kPanes().hideOnboardingWindowAndShowMainWindow();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only built here; the subscription happens in onResume, and the callback switches to the
        // main thread before validate touches views.
        observer = ( object, updated ) -> Executor.executeOnMainThread(() -> {
            validate();
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentGetProFragmentBinding.inflate(inflater, container, false);
        View rootView = outlets.getRoot();

        outlets.WelcomeText.setText(CCLocalizationManager.STR(R.string.Get_Canary_Pro));
        outlets.buyCanary.setText(CCPurchaseManager.kPurchase().localizedGetProPrice());
        outlets.trialText.setText(CCLocalizationManager.STR(R.string.Or_try_free_for_7_days));

        adapter = new GetProAdapter(CanaryCoreContextManager.kApplicationContext());
        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        outlets.recyclerView.setAdapter(adapter);

        outlets.trialText.setOnClickListener(view -> CanaryCorePanesManager.kPanes().hideOnboardingWindowAndShowMainWindow());
        outlets.buyCanary.setOnClickListener(view -> CanaryCorePanesManager.kPanes().showLoginPurchaseFragment());

        validate();

        return rootView;
    }

    /**
     * Removes the same observer instance again, matching the onResume registration as onPause
     * does.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    @Override
    public void onPause() {
        super.onPause();
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    @Override
    public void onResume() {
        super.onResume();

        CCAnalyticsManager.kAnalytics().trackScreen("GetProFragment", getContext());

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);

        // Re-checks the state on resume, which picks up a purchase that finished while the
        // observer was detached.
        validate();
    }
}
