/*
 * Screen listing feature progress through FeatureDiscoveryAdapter under a toolbar with a back
 * arrow. Each onCreateView builds a new adapter and registers an observer for feature completion,
 * which refreshes the adapter on the main thread.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import async.Executor;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.FeatureDiscoveryAdapter;
import io.dallelin.android.databinding.FragmentDashboardBinding;

import java.util.Observable;
import java.util.Observer;

import managers.CanaryCoreNotificationService;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class FeatureDiscoveryFragment extends CCFragment implements Observer {

    FragmentDashboardBinding outlets;
    FeatureDiscoveryAdapter adapter;
    String uuid;

    /**
     * The Observer method is left empty; updates arrive through the lambda registered in
     * onCreateView instead.
     */
    @Override
    public void update(Observable o, Object arg) {
    }

    /**
     * Posts to the main thread, so the adapter is refreshed on the UI thread whatever thread posts
     * the notification. It refreshes the adapter created by the latest onCreateView.
     */
    public void didReceiveNotification() {
        Executor.executeOnMainThread(() -> {
            adapter.refresh();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        outlets = FragmentDashboardBinding.inflate(inflater, container, false);
        View content = outlets.getRoot();

        adapter = new FeatureDiscoveryAdapter();
        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(content.getContext()));
        outlets.recyclerview.setAdapter(adapter);

        outlets.toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        outlets.toolBar.setNavigationOnClickListener(v -> {
            // The back arrow acts like the host activity's system back button.
            getActivity().onBackPressed();
        });

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationFeatureDidComplete, (o, arg) -> {
            this.didReceiveNotification();
        });

        setTitle(CCLocalizationManager.STR(R.string.App_Progress));

        CanaryCorePanesManager.kPanes().implementSystemBarInsets(outlets.recyclerview);

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("FeatureDiscoveryFragment", getContext());
    }

    /**
     * Writes to the toolbar binding, so it works only after onCreateView has inflated the view.
     */
    public void setTitle(String title) {
        outlets.toolBar.setTitle(title);
    }
}
