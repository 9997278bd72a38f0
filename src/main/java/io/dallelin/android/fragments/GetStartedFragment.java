/*
 * Builds the get-started onboarding screen, with a localized title and buttons above a feature
 * list from GetStartedAdapter. The continue button and the existing-user link both navigate
 * through the same action to the add-existing-account fragment, so either tap leads to the same
 * screen.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.GetStartedAdapter;
import io.dallelin.android.databinding.FragmentGetStartedBinding;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class GetStartedFragment extends CCFragment {
    FragmentGetStartedBinding outlets;

    GetStartedAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentGetStartedBinding.inflate(inflater, container, false);
        View rootView = outlets.getRoot();

        outlets.WelcomeText.setText(CCLocalizationManager.STR(R.string.Get_Started));
        outlets.btnContinue.setText(CCLocalizationManager.STR(R.string.Continue));
        outlets.oldUser.setText(CCLocalizationManager.STR(R.string.Already_use_Canary));

        // The adapter is given the application context, while the layout manager uses the root
        // view's context.
        adapter = new GetStartedAdapter(CanaryCoreContextManager.kApplicationContext());
        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        outlets.recyclerView.setAdapter(adapter);

        // Both listeners pass the same action id to CCFragment's navigate, so changing the
        // destination for one button means giving it its own action id.
        outlets.oldUser.setOnClickListener(view -> navigate(R.id.action_startupAnimationFragment_to_addExistingAccountFragment));
        outlets.btnContinue.setOnClickListener(view -> navigate(R.id.action_startupAnimationFragment_to_addExistingAccountFragment));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // trackScreen is called on every resume, not only when the screen is first created.
        CCAnalyticsManager.kAnalytics().trackScreen("GetStartedFragment", getContext());
    }
}
