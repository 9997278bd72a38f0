/*
 * Displays one mail thread: a RecyclerView fed by a ThreadAdapter bound to a ThreadViewModel, and,
 * when showToolbar is set, a toolbar of thread actions. onCreate restores the thread by id from
 * the thread cache and picks a view model. onCreateView inflates the binding. onViewCreated wires
 * the list, builds and hooks up the menu, and hands the thread to the view model. Menu items use
 * each action's type as their id, and the click switch and updatePinnedState look items up by
 * those same ids. Archive, delete and junk first advance to the next thread and then act on the
 * thread that was on screen.
 */
package io.dallelin.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import async.ParallelExecutor;

import caches.CanaryCoreThreadCache;

import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.ThreadAdapter;
import io.dallelin.android.databinding.FragmentThreadBinding;
import io.dallelin.android.models.ThreadViewModel;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.sheets.CCBottomSheet;

import java.util.ArrayList;

import javax.mail.Flags;

import managers.CCFeatureType;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreGlobalActionsManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRateManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreThreadActionsManager;
import managers.CanaryCoreUnsubscribeManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.views.CanaryCoreViewManager;

import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCThread;
import objects.CCThreadAction;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;

public class ThreadFragment extends CCFragment {

    /**
     * Used when the fragment is recreated; thread, toolbar flag and view model are then rebuilt in
     * onCreate from the saved bundle.
     */
    public ThreadFragment() {}

    /**
     * Gives this instance its own view model instead of the activity-shared one and hides the
     * toolbar, so onCreate skips the ViewModelProvider lookup.
     */
    public ThreadFragment(CCThread thread){
        this.thread = thread;
        this.viewModel = new ThreadViewModel();
        this.showToolbar = false;
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String kThreadId = "threadId";
    private static final String kThreadShowToolbar = "showToolbar";
    private static final String kThreadIsTabletMode = "IsTabletMode";

    FragmentThreadBinding outlets;
    private ThreadViewModel viewModel;
    private ThreadAdapter adapter;
    private CCThread thread;
    /**
     * Handed to viewModel.setModel in onCreate, so it must be set before onCreate runs to have an
     * effect.
     */
    public boolean isModal = false;
    /**
     * Set only by the two-argument setThread; together with isTabletMode it makes back remove this
     * fragment instead of going through the activity.
     */
    FragmentManager fragmentManager;
    boolean showToolbar = true;
    boolean isTabletMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Long threadId = null;
        if (savedInstanceState != null) {
            // getLong yields 0 when the key is absent, and the booleans yield false, so a bundle
            // saved with no thread restores with no thread and showToolbar false.
            threadId = savedInstanceState.getLong(kThreadId);
            showToolbar = savedInstanceState.getBoolean(kThreadShowToolbar);
            isTabletMode = savedInstanceState.getBoolean(kThreadIsTabletMode);

            if (threadId != null && threadId != 0) {
                thread = CanaryCoreThreadCache.kThreads().threadForTid(threadId);
            }

            // A restored toolbar-less instance matches the thread-taking constructor, so it gets a
            // private view model as well.
            if (!showToolbar && viewModel == null) {
                viewModel = new ThreadViewModel();
            }
        }

        // Otherwise the model is scoped to the current activity, so other fragments of that
        // activity share the same ThreadViewModel.
        if(viewModel == null) viewModel = new ViewModelProvider(CanaryCorePanesManager.kPanes().getCurrentActivity()).get(ThreadViewModel.class);
        viewModel.setModel(isModal);
        // Created once per onCreate and reused if the view is destroyed and inflated again.
        adapter = new ThreadAdapter(viewModel, getActivity());
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		outlets = FragmentThreadBinding.inflate(inflater, container, false);
		// Without system-colour matching, the list and app bar get the fixed thread background
		// colour.
		if (!CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_APP_MATCH_SYSTEM_COLOR)) {
		    outlets.recyclerview.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.threadBackground));
		    outlets.appBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.threadBackground));
        }      
		CanaryCorePanesManager.kPanes().implementSystemBarInsets(outlets.recyclerview);
		return outlets.getRoot();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written without a thread, which leads to the defaults described in onCreate.
        if(thread != null) {
            outState.putLong(kThreadId, thread.tid);
            outState.putBoolean(kThreadShowToolbar, showToolbar);
            outState.putBoolean(kThreadIsTabletMode, isTabletMode);
        }

        super.onSaveInstanceState(outState);
    }

	@Override
	public void onStop() {
		super.onStop();
		// Each stop of the fragment counts one read-email event, off the calling thread.
		ParallelExecutor.kAsync().executeAsync(() -> {
		    CanaryCoreRateManager.kRating().incrementEvent(CanaryCoreEventsManager.kFeatureEventReadEmail);
		});
	}

    @Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		outlets.recyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
		outlets.recyclerview.setAdapter(adapter);

        // Without this flag the toolbar keeps its layout visibility and gets no menu or click
        // listener.
        if (showToolbar) {
            outlets.toolbar.setVisibility(View.VISIBLE);

            prepareActionsMenu();

            // Item 2 is delete; for threads whose activeType is 6 the delete handler removes them
            // instead of moving them, so the title says so.
            if (thread != null && thread.activeType() == 6) {
                MenuItem item = outlets.toolbar.getMenu().findItem(2);
                if (item != null) item.setTitle(CCLocalizationManager.STR(R.string.Delete_Forever));
            }

            /// Handle Marking as Read in the list
            if (CanaryCoreActiveManager.kCore().canAutoMarkAsRead && thread != null && !thread.flags().contains(Flags.Flag.SEEN)) {
                // SEEN is only added when missing, so an already-read thread is left untouched.
                Flags newFlag = new Flags(Flags.Flag.SEEN);
                thread.addFlag(newFlag);
            }

            // Ids are the action types given to menu.add in prepareActionsMenu. The overflow
            // container has id 0, falls to default and returns false, which lets the system open
            // its submenu.
            outlets.toolbar.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case 1: didPressArchiveButton(); return true;
                    case 2: didPressDeleteButton(); return true;
                    case 3: didPressMoveToButton(); return true;
                    case 4: didPressPinnedButton(); return true;
                    case 5: didPressStarButton(); return true;
                    case 6: didPressUnsubscribeButton(); return true;
                    case 7: didPressSnoozeButton(); return true;
                    case 8: didPressThreadReplyButton(); return true;
                    case 9: didPressJunkButton(); return true;
                    default: break;
                }
                return false;
            });
        }

        // The thread may be null here; the view model receives it either way.
        adapter.subscribeToUI();
        viewModel.updateWithThread(thread);
    }

    /**
     * Builds the toolbar: back navigation, an icon-only overflow submenu, always-visible icons for
     * the row actions and the remaining actions inside the submenu. Each call adds items to the
     * current menu, so it runs once per created view.
     */
    public void prepareActionsMenu() {
        outlets.toolbar.setNavigationIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), R.drawable.ic_arrow_back_white_24dp));
        outlets.toolbar.setNavigationOnClickListener(v -> {
            // Clearing the model before going back empties the shared model for other observers.
            viewModel.updateWithThread(null);
            handleOnBackPressed();
        });

        final Menu menu = outlets.toolbar.getMenu();
        // Group 0, id 0 and an empty title; only the more icon is shown, and always.
        final SubMenu moreSubmenu = menu.addSubMenu(0, 0, Menu.CATEGORY_CONTAINER, "");
        moreSubmenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        moreSubmenu.setIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), R.drawable.ic_more_vert_white_24dp));

        // Used below to tint submenu titles with the theme text colour through a span.
        int color = CanaryCoreThemeManager.kTheme().getColor(getContext(), R.color.textColor);
        ArrayList<CCThreadAction> iconActions = CanaryCoreThreadActionsManager.kThreadActions().actions();
        for (CCThreadAction action : iconActions) {
            // Type 10 is kept out of the row; since it stays in iconActions, the overflow loop
            // also skips it whenever allActions holds an equal entry.
            if (action.type == 10) continue;

            // Group 1, and the action type as the id, so findItem and the click switch can address
            // it.
            MenuItem item = menu.add(1, action.type, 0, action.title);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (action.image != null) {
                item.setIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), CCResourceManagerAndroid.getDrawableIDFromKey(action.image)));
            }
        }

        ArrayList<CCThreadAction> allActions = CanaryCoreThreadActionsManager.kThreadActions().allActions();
        for (CCThreadAction action : allActions) {
            // Only actions missing from the row go into the submenu, ordered by their type.
            if (iconActions.contains(action)) continue;
            MenuItem item = moreSubmenu.add(0, action.type, action.type, action.title);
            SpannableString s = new SpannableString(action.title);
            s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
            item.setTitle(s);

            if (action.image != null) {
                item.setIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), CCResourceManagerAndroid.getDrawableIDFromKey(action.image)));
            }
        }

        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(getContext(), outlets.toolbar);
        // Must follow the adds above, since updatePinnedState looks up items 4, 5 and 7.
        updatePinnedState();
    }

    public CCThread getThread() {
        return this.thread;
    }

    /**
     * The open time is stamped and the thread indexed only for toolbar instances. Before onCreate
     * the view model is null; the thread is then handed over in onViewCreated.
     */
    public void setThread(CCThread thread) {
        if (thread != null && showToolbar) {
            thread.lastOpenTime = System.currentTimeMillis();
            CCRealm.kRealm().indexThread(thread);
        }

        this.thread = thread;
        if(viewModel != null) viewModel.updateWithThread(thread);
    }

    /**
     * Tablet variant. It marks tablet mode, keeps only the first FragmentManager it receives,
     * auto-marks the thread as read like onViewCreated and refreshes the toolbar icons.
     */
    public void setThread(CCThread thread, FragmentManager fragmentManager) {
        isTabletMode = true;
        if (this.fragmentManager == null) this.fragmentManager = fragmentManager;

        if (thread != null && showToolbar) {
            thread.lastOpenTime = System.currentTimeMillis();
            CCRealm.kRealm().indexThread(thread);

            /// Handle Marking as Read in the list
            if (CanaryCoreActiveManager.kCore().canAutoMarkAsRead && thread != null && !thread.flags().contains(Flags.Flag.SEEN)) {
                Flags newFlag = new Flags(Flags.Flag.SEEN);
                thread.addFlag(newFlag);
            }
        }

        this.thread = thread;

        if (thread != null && showToolbar) {
            // Safe before the view exists, since updatePinnedState returns early without a
            // binding.
            updatePinnedState();
        }

        if(viewModel != null) viewModel.updateWithThread(thread);
    }

    /**
     * Asks the data source for the thread after the current one. With none left it goes back, and
     * the active thread is still set, to null in that case, before the selection list is
     * refreshed.
     */
    public void showNextThread() {
	    final CCThread nextThread = CanaryCoreGlobalActionsManager.kActions().dataSource.nextThreadToDisplayAfterThread(thread);
	    if (nextThread == null) {
	        handleOnBackPressed();
        }
        CanaryCoreActiveManager.kCore().setActiveThread(nextThread);
	    CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    public void didPressArchiveButton() {
        // The local copy pins the action to the thread shown when the button was pressed, whatever
        // this.thread holds after showNextThread. Archive passes 7, junk 5, delete 6.
        CCThread thread = this.thread;
        showNextThread();
        CanaryCoreGlobalActionsManager.kActions().moveThreads(CCNullSafety.newList(thread), 7);
    }

    public void didPressDeleteButton() {
        CCThread thread = this.thread;
        showNextThread();
        if (thread == null) return;

        // The same activeType 6 that retitles the item to Delete Forever routes to removal through
        // the data source instead of a move.
        if (thread.activeType() == 6) {
            CanaryCoreGlobalActionsManager.kActions().dataSource.removeSelectedThreads(CCNullSafety.newList(thread), 6, null);
        }
        else {
            CanaryCoreGlobalActionsManager.kActions().moveThreads(CCNullSafety.newList(thread), 6);
        }
    }

    public void didPressJunkButton() {
        CCThread thread = this.thread;
        showNextThread();
        CanaryCoreGlobalActionsManager.kActions().moveThreads(CCNullSafety.newList(thread), 5);
    }

    public void didPressMoveToButton() {
	    // The callback reads this.thread when the folder is chosen. It only advances and moves
	    // when the menu reports success with a non-null folder.
	    CanaryCorePanesManager.kPanes().openMoveMenu(CCNullSafety.newList(thread), (folder, successfully) -> {
	        if (successfully && folder != null) {
	            CCThread thread = this.thread;
                showNextThread();
                CanaryCoreGlobalActionsManager.kActions().dataSource.moveThreads(CCNullSafety.newList(thread), folder);
            }
        });
    }

    public void didPressPinnedButton() {
        // Without the pin feature unlocked, the premium pane opens and nothing is toggled.
        if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePinEmails)) {
            CanaryCorePanesManager.kPanes().showPremiumPane();
            return;
        }
        CCThread thread = this.thread;
        CanaryCorePinnedThreadsManager.kPinned().toggleThread(thread);
        // Refreshes the pin icon here and the list row through the view manager.
        updatePinnedState();
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    public void didPressSnoozeButton() {
        // Snoozing is gated on its feature the same way as pinning.
        if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeSnoozeTimes)) {
            CanaryCorePanesManager.kPanes().showPremiumPane();
            return;
        }

        SnoozeBottomSheet dialog = new SnoozeBottomSheet(CCNullSafety.newList(thread), snoozed -> {
            // Only a completed snooze refreshes icons and posts threadUpdate with the root message
            // id, and only when that id exists.
            if (snoozed) {
                updatePinnedState();
                if(thread != null && thread.rootHeader != null && thread.rootHeader.mid != null) CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.threadUpdate, thread.rootHeader.mid);
            }
        }, 0);
        dialog.show(getActivity().getSupportFragmentManager(), "Snooze");
    }
    
    public void didPressStarButton() {
	    // No thread means no star toggle and no icon refresh.
	    if (thread == null) return;
	    CanaryCoreGlobalActionsManager.kActions().dataSource.toggleStarredForThreads(CCNullSafety.newList(thread));
        updatePinnedState();
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    public void didPressThreadReplyButton() {
        // A thread with no resolvable root header offers no reply options.
        final CCHeader header = ensureHeader();
        if (header == null) return;

        // With drafts the compose pane opens directly in mode 4, skipping the choice sheet.
        if (header.hasDrafts()) {
            CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 4);
            return;
        }

        final CCBottomSheet dialog = new CCBottomSheet();
        dialog.addAction(CCLocalizationManager.STR(R.string.Reply), () -> {
            CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 1);
            dialog.dismiss();
        });

        // Reply All appears only when the header has more than one recipient; Reply (mode 1) and
        // Forward (mode 3) are always offered.
        if (header.allRecipients().size() > 1) {
            dialog.addAction(CCLocalizationManager.STR(R.string.Reply_All), () -> {
                CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 2);
                dialog.dismiss();
            });
        }

        dialog.addAction(CCLocalizationManager.STR(R.string.Forward), () -> {
            CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 3);
            dialog.dismiss();
        });

        // The sheet is shown only if the panes manager has a current activity, through this
        // fragment's parent manager.
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            dialog.show(getParentFragmentManager().beginTransaction(), "Forward/Reply");
        });
    }

    public void didPressUnsubscribeButton() {
        // Dereferences thread directly, so it expects a thread. The root header is used as is, and
        // ensureHeader is tried only when it is null.
        CCHeader header = thread.rootHeader != null ? thread.rootHeader : ensureHeader();
        if (header != null) CanaryCoreUnsubscribeManager.kUnsubscribe().unsubscribe(header.mid);
    }

    /**
     * Sets pin, snooze and star icons from the thread state. It expects items 4, 7 and 5 to exist,
     * so it relies on prepareActionsMenu having built the menu.
     */
    public void updatePinnedState() {
        if (outlets == null || outlets.toolbar == null) return;

	    Menu menu = outlets.toolbar.getMenu();

        MenuItem pinnedItem = menu.findItem(4);
        MenuItem snoozeItem = menu.findItem(7);
        MenuItem starredItem = menu.findItem(5);
        
        int activeColor = Color.parseColor("#FFA500");

        // Pinned swaps to the filled pin tinted orange; otherwise the outline pin gets the theme
        // tint.
        if (thread != null && thread.isPinned()) {
            pinnedItem.setIcon(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_push_pin_24));
            DrawableCompat.setTint(pinnedItem.getIcon(), activeColor);
        }
        else {
            pinnedItem.setIcon(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.outline_push_pin_24));
            CanaryCoreThemeManager.kTheme().applyThemeForDrawable(getContext(), pinnedItem.getIcon());
        }

        // Snoozed means a wake time later than now. Only the tint changes; unlike pin and star,
        // the drawable is not swapped.
        if (thread != null && thread.wakeTime() > CanaryCoreSnoozeManager.kCurrTime()) {
            DrawableCompat.setTint(snoozeItem.getIcon(), activeColor);
        }
        else {
            CanaryCoreThemeManager.kTheme().applyThemeForDrawable(getContext(), snoozeItem.getIcon());
        }

        if (thread != null && thread.starred()) {
            starredItem.setIcon(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_star_24));
            DrawableCompat.setTint(starredItem.getIcon(), activeColor);
        }
        else {
            starredItem.setIcon(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_star_border_24));
            CanaryCoreThemeManager.kTheme().applyThemeForDrawable(getContext(), starredItem.getIcon());
        }

    }

    /**
     * Resolves the root header in up to two steps. First ensureRootHeader; if that leaves no
     * header and mids is null, a refresh and one more check. With mids set but no header, it
     * returns null without refreshing.
     */
    private CCHeader ensureHeader() {
	    if (thread == null) return null;
	    thread.ensureRootHeader();
	    if (thread.rootHeader != null) return thread.rootHeader;
	    else if (thread.mids == null) {
            thread.refresh();
            if (thread.rootHeader != null) return thread.rootHeader;
        }

	    return null;
    }

    private void handleOnBackPressed() {
	    // Phone mode, or tablet mode with no manager, goes through the current activity's back
	    // handling.
	    if (!isTabletMode || fragmentManager == null) {
            CanaryCorePanesManager.kPanes().withCurrentActivity(CCActivity::onBackPressed);
        }
	    else {
	        try {
                // Removal allows state loss so it can also run after state has been saved; any
                // exception is logged instead of being thrown.
                fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
            catch (Exception e) {
	            CCLog.e("ThreadFragment", "handleOnBackPressed: " + e.getMessage());
	            e.printStackTrace();
            }
        }
    }

}
