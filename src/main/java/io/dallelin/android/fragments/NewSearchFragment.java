/*
 * Drives a search screen with three lists: matching results, recently opened items, and a
 * horizontal row of sessions that narrows results by a session username. Adapters are created in
 * onCreate and the layout is inflated in onCreateView; onViewCreated then wires the lists,
 * adapters and search view listeners, so the adapter callbacks and handleSearch depend on those
 * later steps having run. Typing, the keyboard action and the search view's open and close
 * transitions all go through handleSearch, which reruns the search and switches which lists are
 * visible. The session field holds the current filter shared by those calls.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import async.Executor;

import classes.CCSearchType;

import com.google.android.material.search.SearchView;

import io.dallelin.android.adapters.LastOpenSearchAdapter;
import io.dallelin.android.adapters.SearchAdapter;
import io.dallelin.android.adapters.SearchSessionAdapter;
import io.dallelin.android.databinding.FragmentNewSearchBinding;

import java.util.Observer;

import managers.CanaryCoreNotificationService;

import objects.CCSession;

import shared.CCAnalyticsManager;

public class NewSearchFragment extends CCFragment  {

    private FragmentNewSearchBinding outlets;
    private SearchAdapter searchAdapter;
    private LastOpenSearchAdapter lastOpenSearchAdapter;
    private SearchSessionAdapter searchSessionAdapter;
    /**
     * Username of the session picked in the session row, or null for no filter; every
     * searchAdapter.refresh call passes it.
     */
    private String session;
    private Observer observer;
    /**
     * Same object as outlets.searchView, assigned in onViewCreated and null before then.
     */
    private SearchView searchView;

    /**
     * Returns false only when the query is empty and the search view is closed. Otherwise it
     * clears the text, hides the view and returns true. Needs onViewCreated to have assigned
     * searchView.
     */
    public boolean cleanSearch() {
        if (searchView.getEditText().getText().toString().isEmpty() && !outlets.searchView.isShowing()) {
            return false;
        } else {
            searchView.clearText();
            outlets.searchView.hide();
            return true;
        }
    }

    /**
     * Does nothing before onCreateView has set outlets; afterwards it simulates a tap on the
     * search bar.
     */
    public void focusOnSearch() {
        if (outlets != null) {
            if (outlets.searchBar != null) {
                outlets.searchBar.performClick();
            }
        }
    }

    /**
     * The search is refreshed in both branches with the current session filter. Empty text shows
     * recent items instead of results: isInHiding true picks the main recent list (the search view
     * is closing), false picks the list inside the search view, and the other list keeps its
     * visibility. Non-empty text hides both recent lists and shows the session row, its container
     * and the results.
     */
    public void handleSearch(String text, boolean isInHiding) {
        searchAdapter.refresh(text, CCSearchType.NEW_SEARCH, session);
        if (text.equals("")) {
            lastOpenSearchAdapter.refresh();
            // The progress bar is only hidden in this branch; the non-empty branch leaves it
            // untouched, and onViewCreated hands it to searchAdapter.
            outlets.progressBar.setVisibility(View.INVISIBLE);
            if (!isInHiding) {
                outlets.recyclerviewRecentOpenForSearchView.setVisibility(View.VISIBLE);
            } else {
                outlets.recyclerviewRecentOpen.setVisibility(View.VISIBLE);
            }
            outlets.recentLayout.setVisibility(View.GONE);
            outlets.recyclerviewSession.setVisibility(View.INVISIBLE);
            outlets.recyclerviewSearch.setVisibility(View.INVISIBLE);
        } else {
            searchSessionAdapter.refresh();
            outlets.recyclerviewRecentOpenForSearchView.setVisibility(View.INVISIBLE);
            outlets.recyclerviewRecentOpen.setVisibility(View.INVISIBLE);
            outlets.recentLayout.setVisibility(View.VISIBLE);
            outlets.recyclerviewSession.setVisibility(View.VISIBLE);
            outlets.recyclerviewSearch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adapters are built before any view exists, yet their click callbacks read outlets and
        // searchView, which are only set in onCreateView and onViewCreated.
        searchAdapter = new SearchAdapter(getContext());
        lastOpenSearchAdapter = new LastOpenSearchAdapter(getContext(), (Object object, int position) -> {
            if (object instanceof String) {
                String text = (String) object;
                outlets.searchBar.performClick();
                // Setting the text fires the text watcher registered in onViewCreated, which runs
                // handleSearch with that text.
                searchView.getEditText().setText(text);
                searchView.requestFocus();
            }
        });
        searchSessionAdapter = new SearchSessionAdapter((Object object, int position) -> {
            // A String item clears the filter and a CCSession item filters by its username; any
            // other type leaves session as it was but still reruns the search.
            if (object instanceof String) {
                session = null;
            } else if (object instanceof CCSession) {
                CCSession s = (CCSession) object;
                session = s.username();
            }
            // Reruns the current query with the new filter, then posts the tapped position under
            // sessionSearchChanged.
            searchAdapter.refresh(outlets.searchView.getText().toString(), CCSearchType.NEW_SEARCH, session);
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.sessionSearchChanged, position);
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because the fragment's host adds the returned root itself.
        outlets = FragmentNewSearchBinding.inflate(inflater, container, false);
        // Refreshes the recent list each time kNotificationLastViewDataRefresh is posted, running
        // the refresh through Executor.ensureOnMainThread. The observer is registered here and
        // removed in onDestroy.
        observer = (o, arg) -> {
            Executor.ensureOnMainThread(() -> lastOpenSearchAdapter.refresh());
        };
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, observer);
        return outlets.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, observer);
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        // Only the change back to visible reloads the recent list; hiding does nothing extra.
        if (!hidden) {
            lastOpenSearchAdapter.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("NewSearchFragment", getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        outlets.recyclerviewSearch.setLayoutManager(new LinearLayoutManager(view.getContext()));
        outlets.recyclerviewRecentOpen.setLayoutManager(new LinearLayoutManager(view.getContext()));
        outlets.recyclerviewRecentOpenForSearchView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The session row scrolls horizontally; the other three lists are vertical.
        outlets.recyclerviewSession.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        searchAdapter.setProgressBar(outlets.progressBar);

        outlets.recyclerviewSearch.setAdapter(searchAdapter);
        // One LastOpenSearchAdapter backs both recent lists, so a single refresh updates whichever
        // of them is visible.
        outlets.recyclerviewRecentOpen.setAdapter(lastOpenSearchAdapter);
        outlets.recyclerviewRecentOpenForSearchView.setAdapter(lastOpenSearchAdapter);
        outlets.recyclerviewSession.setAdapter(searchSessionAdapter);

        searchView = outlets.searchView;
        searchView.getEditText().setOnEditorActionListener((textViewIgnore, actionIdIgnore, eventIgnore) -> {
            handleSearch(searchView.getEditText().getText().toString(), false);
            // Returning false leaves the action unconsumed, so the text field's default handling
            // for that action still runs.
            return false;
        });
        searchView.addTransitionListener((searchViewIgnore, previousStateIgnore, newStateIgnore) -> {
            // Opening the search view reruns the current query in search-view mode. Closing it
            // resets to the empty state in hiding mode, which shows the main recent list.
            if (newStateIgnore == SearchView.TransitionState.SHOWING) {
                handleSearch(searchViewIgnore.getText().toString(), false);
            }
            if (newStateIgnore == SearchView.TransitionState.HIDING) {
                handleSearch("", true);
            }
        });
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s.toString() runs inside the posted task, so it reads the field's text as it is
                // when the task executes.
                Executor.executeOnMainThread(() -> {
                    handleSearch(s.toString(), false);
                });
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Sets the starting state before any input: results, session row and recent container
        // hidden, main recent list visible.
        handleSearch("", true);
    }
}
