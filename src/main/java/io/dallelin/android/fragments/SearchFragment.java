/*
 * Runs the search screen as three view states: a default state with recently opened items, a
 * search state with results filtered by session, and a selection state with a toolbar of bulk
 * actions. Queries go through handleSearch, which refreshes two SearchAdapters with the same query
 * and session, one for plain results and one for multi-selection, and then picks the view state.
 * applyViewState hides every managed view and then shows the ones for the new state. The two
 * result lists are kept scroll-aligned, and actions on a selection post thread updates for the
 * messages they touched.
 */
package io.dallelin.android.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;
import async.SerialExecutor;

import classes.CCSearchType;

import com.google.android.material.search.SearchView;

import core.managers.CanaryCorePanesManager;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.LastOpenSearchAdapter;
import io.dallelin.android.adapters.SearchAdapter;
import io.dallelin.android.adapters.SearchSessionAdapter;
import io.dallelin.android.databinding.FragmentSearchBinding;
import io.dallelin.android.helper.ThreadSwipeHelper;
import io.dallelin.android.objects.blocks.MultiSelectionBlock;
import io.dallelin.android.objects.blocks.ThreadSwipeHelperBlock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observer;

import javax.mail.Flags;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreThemeManager;

import objects.CCSession;
import objects.CCThread;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

/**
 * Search Fragment
 * - Inflate search bar
 * - Inflate an overlay search history layout
 * - Inflate a filter list
 * - Inflate element to show search result
 */
public class SearchFragment extends CCFragment {

    /**
     * View states taken by applyViewState; updateUI maps text emptiness and the edit flag onto
     * them.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SEARCH_VIEW = 1;
    private static final int STATE_SELECTION_MODE = 2;

    // MARK: Interface
    private FragmentSearchBinding outlets;
    private SearchView searchView;

    // MARK: Data
    private boolean isEditing;
    /**
     * Username of the session picked in the session row, or null once a String entry is picked;
     * passed to every adapter refresh.
     */
    private String session;

    // MARK: Adapters
    private LastOpenSearchAdapter lastOpenSearchAdapter;
    private SearchSessionAdapter searchSessionAdapter;
    private SearchAdapter searchAdapter;
    /**
     * Second adapter over the same query, used for multi-selection; its data holds the selection
     * that toolbar actions work on.
     */
    private SearchAdapter searchSelectAdapter;
    ThreadSwipeHelper threadSwipeHelper;

    ItemTouchHelper swiper;
    /**
     * Serial executor used by updateToggleUnreadButton, so flag checks run off the calling thread
     * one after another.
     */
    private SerialExecutor executor;

    /**
     * Kept so onDestroy can unregister the same observer instance that onCreateView added.
     */
    private Observer observer;

    // MARK : LifeCycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        executor = new SerialExecutor("canary.search");

        // Selecting a thread from the plain result list switches to selection mode with that
        // thread already selected in the selection adapter.
        searchAdapter = new SearchAdapter(this.getContext(), (cThread) -> {
            isEditing = true;
            searchSelectAdapter.selectThread(cThread);
            applyViewState(STATE_SELECTION_MODE);
        });

        searchSelectAdapter = new SearchAdapter(this.getContext(), new MultiSelectionBlock() {
            @Override
            public void setEditing(boolean editing) {
                // May be called when the binding does not exist; with no views there is nothing to
                // update.
                if (outlets == null) {
                    return;
                }

                boolean changed = editing != isEditing;
                isEditing = editing;

                if (editing) {
                    applyViewState(STATE_SELECTION_MODE);
                } else {
                    applyViewState(STATE_SEARCH_VIEW);
                }

                // The fragment-state notification is posted only when the editing flag actually
                // flips, not on every call.
                if (changed) {
                    CanaryCoreNotificationService.kNotifications()
                            .postNotification(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, null);
                }
            }

            @Override
            public void setSelectAll(boolean selectAll) {
                // Posted to the main thread because it changes the checkbox widget; the leading
                // spaces in the labels are part of the shown text.
                Executor.executeOnMainThread(() -> {
                    if (selectAll) {
                        outlets.checkboxParent.setChecked(true);
                        outlets.checkboxParent.setText("   Unselect All");
                    } else {
                        outlets.checkboxParent.setChecked(false);
                        outlets.checkboxParent.setText("   Select All");
                    }
                });
            }

            @Override
            public void updateTitle(String title) {
                if (title == null) {
                    return;
                }
                SearchFragment.this.outlets.actionToolbar.setTitle(title);
            }
        });

        searchSelectAdapter.followAdapter(searchAdapter);

        // Only String entries react: clicking the search bar opens the search view, and setting
        // its text fires the text watcher, which runs the search.
        lastOpenSearchAdapter = new LastOpenSearchAdapter(this.getContext(), (item, itemPosition) -> {
            if (item instanceof String) {
                outlets.searchBar.performClick();
                searchView.getEditText().setText((String) item);
                searchView.requestFocus();
            }
        });

        // A String entry clears the session filter to null, and a CCSession entry filters by its
        // username; the current query is then rerun with the new session and the picked position
        // is broadcast.
        searchSessionAdapter = new SearchSessionAdapter((item, itemPosition) -> {
            if (item instanceof String) {
                this.session = null;
            } else if (item instanceof CCSession) {
                this.session = ((CCSession) item).username();
            }

            // Update search result base on new session
            searchAdapter.refresh(outlets.searchView.getText().toString(), CCSearchType.NEW_SEARCH, session);

            CanaryCoreNotificationService.kNotifications()
                    .postNotification(CanaryCoreNotificationService.sessionSearchChanged, itemPosition);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registers an observer that refreshes the recently opened list on the main thread
        // whenever last-view data refreshes; onDestroy removes it.
        outlets = FragmentSearchBinding.inflate(inflater, container, false);

        // observer for recently opened adapter
        observer = (o, arg) -> Executor.ensureOnMainThread(() -> lastOpenSearchAdapter.refresh());
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, observer);

        // The swipe helper's block holds this fragment only weakly, so its refresh does nothing
        // once the fragment has been collected.
        WeakReference<SearchFragment> ref = new WeakReference<>(this);

        // The helper gets the results adapter's data and its isSwiping value at this moment;
        // setSwiping writes the flag back to the adapter, and getItem reads rows from it.
        threadSwipeHelper = new ThreadSwipeHelper(
                outlets.swipeRefreshSearchResults,
                searchAdapter.data,
                outlets.recyclerViewSearchResults,
                searchAdapter.isSwiping,
                new ThreadSwipeHelperBlock() {
                    @Override
                    public Object getItem(int position) {
                        return searchAdapter.getItem(position);
                    }

                    @Override
                    public void removeItem(Object item) {
                        // No implemented
                    }

                    @Override
                    public void setSwiping(boolean value) {
                        searchAdapter.isSwiping = (value);
                    }

                    @Override
                    public void refresh() {
                        if (ref.get() == null) return;
                        // Calls this fragment's refresh, whose body is empty in this class.
                        ref.get().refresh();
                    }
                });

        // Marks the helper as working on search results; its swiper is attached to the results
        // list in onViewCreated.
        threadSwipeHelper.setIsSwipeForSearch(true);
        swiper = threadSwipeHelper.getSwiper();

        return outlets.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationLastViewDataRefresh, observer);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Refresh when search bar is visible
        if (!hidden) {
            // Refresh view
            lastOpenSearchAdapter.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks a fixed screen name rather than the class name.
        CCAnalyticsManager.kAnalytics().trackScreen("NewSearchFragment", getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set recyclerview layout manager
        outlets.recyclerViewSearchResults.setLayoutManager(new LinearLayoutManager(view.getContext()));
        outlets.recyclerviewSelectResult.setLayoutManager(new LinearLayoutManager(view.getContext()));
        outlets.recyclerViewRecentlyOpened.setLayoutManager(new LinearLayoutManager(view.getContext()));
        outlets.recyclerViewDummyRecent.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Session chips scroll horizontally; the other lists are vertical.
        outlets.recyclerviewSession.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Set Up data/ recyclerview/ swipeRefreshLayout
        searchAdapter.setProgressBar(outlets.progressBar);

        // Set adapters
        outlets.recyclerViewSearchResults.setAdapter(searchAdapter);
        outlets.recyclerviewSelectResult.setAdapter(searchSelectAdapter);
        outlets.recyclerViewRecentlyOpened.setAdapter(lastOpenSearchAdapter);
        // The same lastOpenSearchAdapter backs both recently opened lists.
        outlets.recyclerViewDummyRecent.setAdapter(lastOpenSearchAdapter);
        outlets.recyclerviewSession.setAdapter(searchSessionAdapter);

        searchView = outlets.searchView;
        // Enter mode handling
        searchView.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            // Returning false leaves the editor action to its default handling after the search
            // has run.
            handleSearch(searchView.getEditText().getText().toString(), false);
            return false;
        });

        outlets.checkboxParent.setOnClickListener(v -> {
            // The click has already toggled the checkbox when this runs, so isChecked is the new
            // state: checked asks the core to select every result, unchecked to deselect them.
            if (outlets.checkboxParent.isChecked()) {
                CanaryCoreActiveManager.kCore().setIsAutoSelectAllSearch();
                outlets.checkboxParent.setText("   Unselect All");
            } else {
                CanaryCoreActiveManager.kCore().setIsAutoDeselectAllSearch();
                outlets.checkboxParent.setText("   Select All");
            }
        });

        // Swiping handling

        swiper.attachToRecyclerView(outlets.recyclerViewSearchResults);

        // Action mode handling
        outlets.actionToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        outlets.actionToolbar.setNavigationOnClickListener(v -> onDestroyActionMode());
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(this.getContext(), outlets.actionToolbar);

        outlets.actionToolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            // The selection is captured before each action because onDestroyActionMode resets the
            // selection tracker; the captured list is what refreshSelected posts updates for.
            ArrayList<CCThread> selectedThreadsRefresh = searchSelectAdapter.data.selectedThreads();

            if (id == R.id.action_delete) {

                searchSelectAdapter.data.trashSelection();
                onDestroyActionMode();
                refreshSelected(selectedThreadsRefresh);
                return true;
            } else if (id == R.id.action_archive) {
                searchSelectAdapter.data.archiveSelection();
                onDestroyActionMode();
                refreshSelected(selectedThreadsRefresh);

                return true;
            } else if (id == R.id.action_spam) {
                searchSelectAdapter.data.junkSelection();
                onDestroyActionMode();
                refreshSelected(selectedThreadsRefresh);

                return true;
            } else if (id == R.id.action_mark_unread) {
                searchSelectAdapter.data.toggleUnread();
                onDestroyActionMode();
                refreshSelected(selectedThreadsRefresh);

                return true;
            } else if (id == R.id.action_move_folder) {
                // The move happens in the menu's callback; with no options or no destination it
                // returns without moving and without leaving selection mode.
                CanaryCorePanesManager.kPanes().openMoveMenu(searchSelectAdapter.data.selectedThreads(), (dest, hasOptions) -> {

                    if (!hasOptions || dest == null) return;

                    searchSelectAdapter.data.moveSelectedThreadsToDestinationFolder(dest);
                    onDestroyActionMode();
                    refreshSelected(selectedThreadsRefresh);
                });
                return true;
            } else if (id == R.id.more) {

                // The More item only updates the unread toggle's title and icon for the current
                // selection.
                updateToggleUnreadButton();
                return true;
            }
            return false;
        });

        // Synchronize scroll for search result layout
        syncScrollBetween(outlets.recyclerViewSearchResults, outlets.recyclerviewSelectResult);

        // Search UI Logic
        searchView.addTransitionListener((searchView, previousState, newState) -> {
            // Opening the search view reruns the search for its current text; closing it returns
            // to the default state unless a selection is in progress.
            if (newState == SearchView.TransitionState.SHOWING) {
                this.handleSearch(searchView.getText().toString(), false);
            }
            if (newState == SearchView.TransitionState.HIDING) {
                if (!isEditing) {
                    applyViewState(STATE_DEFAULT);
                }
            }
        });

        // Loading search result
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change reruns the search, posted to the main thread.
                Executor.executeOnMainThread(() -> {
                    handleSearch(s.toString(), false);
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // An initial empty search, which lands in the default state with recently opened items.
        handleSearch("", false);
    }

    /**
     * Ends action mode by resetting the selection adapter's tracker.
     */
    private void onDestroyActionMode() {
        searchSelectAdapter.resetTracker();
    }

    /**
     * Helper Function
     */
    public void updateToggleUnreadButton() {
        // The menu item is looked up on the calling thread, then the SEEN check runs on the serial
        // executor and the UI change is posted back to the main thread. When the selected threads
        // report the SEEN flag, the item offers Mark as Unread with the outline lens icon;
        // otherwise it offers Mark as Read with the round lens icon, both tinted with the same
        // high-emphasis colour.
        Menu menu = outlets.actionToolbar.getMenu();
        MenuItem item = menu.findItem(R.id.action_mark_unread);

        executor.executeAsync(() -> {
            searchSelectAdapter.data.doThreadsHaveFlag(searchSelectAdapter.data.selectedThreads(), new Flags(Flags.Flag.SEEN), (read) -> {
                Executor.executeOnMainThread(() -> {

                    if (read) {
                        item.setTitle(CCLocalizationManager.STR(R.string.Mark_as_Unread));

                        Drawable icon = CCUtilityManagerAndroid.copyOfImage((CanaryCorePanesManager.kPanes()
                                .getCurrentActivity()
                                .getDrawable(R.drawable.outline_lens_24)));

                        icon.setTint(CanaryCorePanesManager.kPanes()
                                .getCurrentActivity()
                                .getColor(R.color.material_on_background_emphasis_high_type));

                        item.setIcon(icon);
                    } else {
                        item.setTitle(CCLocalizationManager.STR(R.string.Mark_as_Read));

                        Drawable icon = CCUtilityManagerAndroid.copyOfImage((CanaryCorePanesManager.kPanes()
                                .getCurrentActivity()
                                .getDrawable(R.drawable.round_lens_24)));

                        icon.setTint(CanaryCorePanesManager.kPanes()
                                .getCurrentActivity()
                                .getColor(R.color.material_on_background_emphasis_high_type));

                        item.setIcon(icon);
                    }
                });
            });
        });
    }

    /**
     * Posts one threadUpdate notification per thread, keyed by its root header's mid; a null
     * thread, root header or mid is skipped.
     */
    public void refreshSelected(ArrayList<CCThread> selectedThreadsRefresh) {
        for (CCThread actionThread : selectedThreadsRefresh) {
            if (actionThread != null && actionThread.rootHeader != null) {
                if (actionThread.rootHeader.mid != null) {
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.threadUpdate, actionThread.rootHeader.mid);
                }
            }
        }
    }

    /**
     * Top level functions
     */
    public void handleSearch(String searchString, boolean isGlobal) {

        // Both adapters get the same query and session, so the selection list mirrors the result
        // rows. isGlobal is forwarded to updateUI as its edit flag, and each call in this class
        // passes false.
        searchAdapter.refresh(searchString, CCSearchType.NEW_SEARCH, session);
        searchSelectAdapter.refresh(searchString, CCSearchType.NEW_SEARCH, session);
        updateUI(searchString.isEmpty(), isGlobal);
    }

    /**
     * Returns true when it consumed the request, either by leaving selection mode for the search
     * state or by clearing and hiding the search view. Returns false only when not editing, the
     * text is empty and the search view is not showing.
     */
    public boolean cleanSearch() {
        if (isEditing) {
            // reset edit state
            searchSelectAdapter.resetTracker();
            isEditing = false;
            applyViewState(STATE_SEARCH_VIEW);
            return true;
        } else {
            // reset search
            if (searchView.getEditText().getText().toString().isEmpty() && !outlets.searchView.isShowing()) {
                return false;
            }

            searchView.clearText();
            outlets.searchView.hide();

            return true;
        }
    }

    /**
     * Clicking the search bar opens the search view; skipped while the binding does not exist.
     */
    public void focusOnSearch() {
        if (outlets != null && outlets.searchBar != null) {
            outlets.searchBar.performClick();
        }
    }

    /**
     * UI Layer
     */
    public void updateUI(boolean emptyText, boolean isEdit) {
        // Edit takes priority over text: (false, false) gives the search state, (true, false) the
        // default state, and any call with isEdit true gives selection mode.
        applyViewState(isEdit ? STATE_SELECTION_MODE : (emptyText ? STATE_DEFAULT : STATE_SEARCH_VIEW));
    }

    private void applyViewState(int state) {

        // Always start from a clean slate
        hideAllViews();

        // hideAllViews has reset every list and layout, so each case only turns on what its state
        // needs; the toolbar and search bar are outside that reset and are swapped by
        // showSearchBar and showActionToolbar. In the search and selection states the other result
        // list is then set INVISIBLE rather than left GONE, which keeps it in the layout.
        switch (state) {

            case STATE_DEFAULT:
                showSearchBar();
                showRecentlyOpened();
                break;

            case STATE_SEARCH_VIEW:
                showSearchBar();
                showSearchResults();
                hideSelectionResults();
                break;

            case STATE_SELECTION_MODE:
                showActionToolbar();
                showSelectionResults();
                hideSearchResults();
                break;
        }
    }

    private void hideAllViews() {
        // Recently Opened
        outlets.recyclerViewRecentlyOpened.setVisibility(View.GONE);
        outlets.recyclerViewDummyRecent.setVisibility(View.GONE);

        // Search Result
        outlets.searchResultLayout.setVisibility(View.GONE);
        outlets.recyclerviewSession.setVisibility(View.GONE);
        outlets.recyclerViewSearchResults.setVisibility(View.GONE);

        // Selection Mode
        outlets.selectResultLayout.setVisibility(View.GONE);
        outlets.recyclerviewSelectResult.setVisibility(View.GONE);

        // Progress / Checkbox
        outlets.progressBar.setVisibility(View.GONE);
        // The progress bar starts hidden in every state; searchAdapter was handed it in
        // onViewCreated.
        outlets.checkboxParent.setVisibility(View.GONE);
    }

    public void showSearchBar() {
        outlets.actionToolbar.setVisibility(View.GONE);
        outlets.searchBar.setVisibility(View.VISIBLE);
    }

    public void showActionToolbar() {
        outlets.actionToolbar.setVisibility(View.VISIBLE);
        // The select-all checkbox is shown only together with the action toolbar.
        outlets.checkboxParent.setVisibility(View.VISIBLE);
        outlets.searchBar.setVisibility(View.GONE);
    }

    // Default / empty state
    private void showRecentlyOpened() {
        lastOpenSearchAdapter.refresh();
        outlets.recyclerViewRecentlyOpened.setVisibility(View.VISIBLE);
    }

    // Search state
    private void showSearchResults() {
        searchSessionAdapter.refresh();

        // searchView is made visible here and INVISIBLE in selection mode; the default state
        // leaves it as it was.
        searchView.setVisibility(View.VISIBLE);
        outlets.searchResultLayout.setVisibility(View.VISIBLE);
        outlets.recyclerviewSession.setVisibility(View.VISIBLE);
        outlets.recyclerViewSearchResults.setVisibility(View.VISIBLE);
    }

    public void hideSearchResults() {
        outlets.searchResultLayout.setVisibility(View.INVISIBLE);
        outlets.recyclerviewSession.setVisibility(View.INVISIBLE);
        outlets.recyclerViewSearchResults.setVisibility(View.INVISIBLE);
    }

    // Edit / selection state
    private void showSelectionResults() {
        searchView.setVisibility(View.INVISIBLE);
        outlets.selectResultLayout.setVisibility(View.VISIBLE);
        outlets.recyclerviewSelectResult.setVisibility(View.VISIBLE);
    }

    public void hideSelectionResults() {
        outlets.selectResultLayout.setVisibility(View.INVISIBLE);
        outlets.recyclerviewSelectResult.setVisibility(View.INVISIBLE);
    }

    /**
     * Empty body; the swipe helper's refresh callback ends here.
     */
    @Override
    public void refresh() {

    }

    /**
     * Each list forwards its scroll deltas to the other only while it is itself visible. The
     * search and selection states show one result list and set the other INVISIBLE, so a forwarded
     * scroll does not bounce back: if first scrolls by dy=40, second is scrolled by 40, and
     * second's listener sees itself not visible and stops there.
     */
    public static void syncScrollBetween(@NonNull final RecyclerView first, @NonNull final RecyclerView second) {
        // Create an OnScrollListener to sync the scrolling of two RecyclerViews.

        RecyclerView.OnScrollListener listener1 = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (first.getVisibility() == View.VISIBLE) {
                    second.scrollBy(dx, dy);
                }
            }
        };

        RecyclerView.OnScrollListener listener2 = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (second.getVisibility() == View.VISIBLE) {
                    first.scrollBy(dx, dy);
                }
            }
        };

        // Attach OnScrollListener to recycler view.
        first.addOnScrollListener(listener1);
        second.addOnScrollListener(listener2);
    }
}
