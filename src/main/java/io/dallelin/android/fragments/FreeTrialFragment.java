/*
 * Builds the free-trial onboarding screen. It reads the remaining trial days once from the
 * purchase manager, formats them into the title and footer, and lists features through
 * FreeTrialFeatureAdapter. The continue button and the back key take the same exit: they close the
 * onboarding window and show the main window.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.FreeTrialFeatureAdapter;
import io.dallelin.android.databinding.FragmentFreeTrialBinding;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

public class FreeTrialFragment extends CCFragment {

    FragmentFreeTrialBinding outlets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentFreeTrialBinding.inflate(inflater, container, false);

        // Read once per view creation, so the count shown stays fixed until the view is rebuilt;
        // for example, 5 fills the format placeholder of both the title and footer strings.
        final int days = CCPurchaseManager.kPurchase().trialRemainingDays();

        outlets.title.setText(String.format(CCLocalizationManager.STR(R.string.Free_trial_title), days));
        outlets.subtitle.setText(CCLocalizationManager.STR(R.string.Free_trial_subtitle));
        outlets.footer.setText(String.format(CCLocalizationManager.STR(R.string.Free_trial_footer), days));

        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        outlets.recyclerView.setAdapter(new FreeTrialFeatureAdapter(getContext()));

        outlets.continueButton.setText(CCLocalizationManager.STR(R.string.Continue));
        outlets.continueButton.setOnClickListener(view -> CanaryCorePanesManager.kPanes().hideOnboardingWindowAndShowMainWindow());

        return outlets.getRoot();
    }

    /**
     * Back does not pop this screen; it leaves onboarding the same way the continue button does
     * and then returns true.
     */
    @Override
    public boolean onBackPressed() {
        CanaryCorePanesManager.kPanes().hideOnboardingWindowAndShowMainWindow();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        CCAnalyticsManager.kAnalytics().trackScreen("FreeTrialFragment", getContext());
    }

}
