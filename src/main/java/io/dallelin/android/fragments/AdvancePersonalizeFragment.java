/*
 * Hosts the advanced preference screen under a toolbar titled Advanced, with a back arrow.
 * onCreateView inflates the binding, sets the static PersonalizeFragment.showAdvance flag and adds
 * an AdvancePreferenceScreen into the binding's frame layout. onResume reports the screen to
 * analytics.
 */
package io.dallelin.android.fragments;

import static shared.CCLocalizationManager.STR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentAdvancePersonalizeBinding;

import shared.CCAnalyticsManager;

public class AdvancePersonalizeFragment extends CCFragment {
    FragmentAdvancePersonalizeBinding outlets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        outlets = FragmentAdvancePersonalizeBinding.inflate(inflater, container, false);
        ConstraintLayout layout = outlets.getRoot();
        outlets.toolbar.setTitle(STR(R.string.Advanced));

        // A static flag shared with PersonalizeFragment; it is set true on every view creation and
        // is not reset here.
        PersonalizeFragment.showAdvance = true;

        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        outlets.toolbar.setNavigationOnClickListener(v -> {
            // The back arrow hands off to the activity's normal back handling.
            getActivity().onBackPressed();
        });
        // Uses the activity's fragment manager rather than a child manager; commit schedules the
        // add asynchronously instead of running it at once.
        getActivity().getSupportFragmentManager().beginTransaction().add(outlets.FrameLayout.getId(), new AdvancePreferenceScreen()).commit();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("AdvancePersonalizeFragment", getContext());
    }
}
