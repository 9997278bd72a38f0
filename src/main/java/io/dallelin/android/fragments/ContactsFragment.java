/*
 * Shows a searchable contact list in one of two modes, inviting friends or adding favourites,
 * picked by the constructor flag or the "forInvite" argument. onCreateView builds the toolbar, the
 * adapter and the search filter, then registers one observer on the notification that matches the
 * mode. onDestroyView removes it from the key chosen by the same flag, so forInvite must not
 * change between the two calls. Each notification leads to refresh, which reloads the adapter
 * through the view executor's async path.
 */
package io.dallelin.android.fragments;

import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CanaryCoreNotificationService.kNotificationFavouriteUpdated;
import static managers.CanaryCoreNotificationService.kNotificationReferFriendUpdated;
import static managers.CanaryCoreNotificationService.kNotifications;
import static managers.CanaryCoreThemeManager.kTheme;
import static managers.views.CanaryCoreViewManager.kViews;
import static shared.CCAnalyticsManager.kAnalytics;
import static shared.CCLocalizationManager.STR;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.adapters.ContactsAdapter;
import io.dallelin.android.databinding.FragmentContactsBinding;
import io.dallelin.android.objects.CCActivity;

import java.util.Observer;

public class ContactsFragment extends CCFragment {

    FragmentContactsBinding outlets;

    ContactsAdapter adapter;

    /**
     * Mode flag: true for inviting friends, false for adding favourites; it picks the titles, the
     * adapter mode and the notification key.
     */
    private boolean forInvite;

    private Observer observer;

    public ContactsFragment() { }

    public ContactsFragment(boolean forInvite) {
        this.forInvite = forInvite;
    }

    @Override
    public String fragmentTitle() {
        // Writes to the binding, so this needs onCreateView to have run first, or outlets is still
        // null.
        if(forInvite){
            outlets.SearchToolBar.setTitle(STR(R.string.Invite_Friend));
        }else{
            outlets.SearchToolBar.setTitle(STR(R.string.Add_Favorite));
        }

        // When hosted by PreferencesActivity with an app bar titled "Refer a Friend", that bar is
        // hidden so only this fragment's search toolbar shows; the back button handler shows the
        // bar again.
        if(kPanes().getCurrentActivity() instanceof PreferencesActivity) {
            CCActivity activity = kPanes().getCurrentActivity();
            if (activity.usesAppBar() && activity.getSupportActionBar() != null && activity.getSupportActionBar().getTitle().equals("Refer a Friend")) {
                activity.getSupportActionBar().hide();
            }
        }

        if(forInvite)
            return STR(R.string.Invite_Friend);

        return STR(R.string.Add_Favorite);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.outlets = FragmentContactsBinding.inflate(inflater, container, false);
        View root = this.outlets.getRoot();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // When arguments exist, they replace the constructor value; a bundle without the key
            // sets the mode to false even if the constructor passed true.
            forInvite = arguments.getBoolean("forInvite", false);
        }

        // Created only after the argument is read, so the adapter gets the final mode.
        adapter = new ContactsAdapter(forInvite);

        if(forInvite){
            outlets.SearchToolBar.setTitle(STR(R.string.Invite_Friend));

        }else{
            outlets.SearchToolBar.setTitle(STR(R.string.Add_Favorite));
        }

        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(root.getContext()));

        outlets.SearchToolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        outlets.SearchToolBar.setNavigationOnClickListener(v -> {
            if(kPanes().getCurrentActivity() instanceof PreferencesActivity) {
                PreferencesActivity activity = (PreferencesActivity) kPanes().getCurrentActivity();
                if (activity.usesAppBar() && activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().show();
                }
            }

            getActivity().onBackPressed();
        });

        outlets.recyclerview.setAdapter(adapter);

        setHasOptionsMenu(true);

        // Relies on the toolbar menu from the binding already holding the menuSearch item with a
        // SearchView as its action view.
        SearchView search = (SearchView) outlets.SearchToolBar.getMenu().findItem(R.id.menuSearch).getActionView();
        outlets.SearchToolBar.getMenu().findItem(R.id.menuSearch).setTitle(STR(R.string.Search));

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the adapter; returning false leaves the SearchView's
                // default handling in place.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        this.observer = (o, arg) -> {

            // In invite mode an update is ignored while a query is typed, so the filtered list is
            // not reloaded under the user.
            if(forInvite){
                if(!search.getQuery().toString().isEmpty())
                    return;
            }

            refresh();
        };

        // The key picked here must match the one removed in onDestroyView.
        if(forInvite) {
            kNotifications().addObserver(kNotificationReferFriendUpdated, this.observer);
        } else {

            kNotifications().addObserver(kNotificationFavouriteUpdated, this.observer);
        }

        kTheme().applyThemeForToolbar(getContext(), outlets.SearchToolBar);

        kPanes().implementSystemBarInsets(outlets.recyclerview);

        return root;
    }

    @Override
    public void onDestroyView() {
        if(forInvite) {
            kNotifications().removeObserver(kNotificationReferFriendUpdated, observer);
        } else {
            kNotifications().removeObserver(kNotificationFavouriteUpdated, observer);
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        kAnalytics().trackScreen("ContactsFragment", getContext());
    }

    public void refresh() {
        // Does nothing before onCreateView has made the adapter; otherwise adapter.refresh runs
        // through executeAsync, not on the calling thread.
        if (adapter != null) {
            kViews().executor().executeAsync(() -> adapter.refresh());
        }
    }
}
