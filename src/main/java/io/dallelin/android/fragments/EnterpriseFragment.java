/*
 * Screen that lists enterprise data through EnterpriseAdapter and refreshes it whenever the
 * enterprise-updated notification is posted. onCreate creates the adapter and observer, refreshes
 * once, and asks the enterprise manager to sync devices. The view created later attaches to that
 * same adapter. onResume puts the fragment title into the action bar and toolbar.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import io.dallelin.android.R;
import io.dallelin.android.adapters.EnterpriseAdapter;
import io.dallelin.android.databinding.FragmentEnterpriseBinding;
import io.dallelin.android.objects.CCActivity;

import java.util.Observer;

import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreNotificationService;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class EnterpriseFragment extends CCFragment {

    FragmentEnterpriseBinding outlets;
    EnterpriseAdapter adapter;
    Observer observer;

    /**
     * Returns the preference at index, or null when the lookup throws for any reason, such as an
     * index past the end.
     */
    public static Preference getPreference(PreferenceScreen parent, int index) {
        Preference preference = null;
        try {
            preference = parent.getPreference(index);
        } catch (Exception e) { }
        return preference;
    }

    @Override
    public String fragmentTitle() {
        return CCLocalizationManager.STR(R.string.Enterprise);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new EnterpriseAdapter();
        // Kept in a field so the same instance can be handed to removeObserver later.
        observer = (o, arg) -> refresh();

        // Runs before any view exists, which works because the adapter was just created.
        refresh();

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationEnterpriseUpdated, observer);
        CanaryCoreEnterpriseManager.kEnterprise().syncDevices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        outlets = FragmentEnterpriseBinding.inflate(inflater, container, false);
        View content = outlets.getRoot();

        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(content.getContext()));
        outlets.recyclerview.setAdapter(adapter);

        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes only this fragment's observer, matched by the instance stored in onCreate.
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationEnterpriseUpdated, observer);
    }

    @Override
    public void onResume() {
        super.onResume();

        CCActivity activity = (CCActivity)getActivity();
        // Titles are set only when the activity has a support action bar.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(this.fragmentTitle());
            activity.setToolBarTitle(this.fragmentTitle());
        }

        CCAnalyticsManager.kAnalytics().trackScreen("EnterpriseFragment", getContext());
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Runs after onCreateView, so this layout manager and adapter binding are the ones left in
        // effect.
        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        // Turns off change animations so a refreshed row redraws in place instead of cross-fading;
        // the cast expects the RecyclerView's default animator, which is a SimpleItemAnimator.
        SimpleItemAnimator animator = (SimpleItemAnimator) outlets.recyclerview.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        outlets.recyclerview.setItemAnimator(animator);

        outlets.recyclerview.setAdapter(adapter);
    }

    @Override
    public void refresh() {
        adapter.refresh();
    }
}
