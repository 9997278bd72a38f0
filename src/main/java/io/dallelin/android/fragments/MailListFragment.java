/*
 * Shows the threads of the active mail folder in a RecyclerView. It has a main toolbar for
 * folder-wide actions and an action-mode toolbar that replaces it while threads are selected.
 * onCreate builds the shared view model and the adapter, whose selection callbacks swap the two
 * app bars and detach the swipe handler. onCreateView inflates the binding and builds the swipe
 * helper, and onViewCreated wires the list, scroll listener, menus and click handling, each step
 * using what the one before it created. The fragment registers itself with the panes manager, and
 * it observes mailListNeedsRefresh from onCreateView to onDestroy to re-localize the toolbar. Sync
 * and flag checks run on background executors and post their view changes back to the main thread.
 */
package io.dallelin.android.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import async.DelayedExecutor;
import async.Executor;
import async.ParallelExecutor;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import core.managers.CanaryCorePanesManager;
import core.managers.CanaryCoreUpdateManager;
import core.shared.CCStatusViewAndroid;
import core.shared.CCUtilityManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.adapters.MailListAdapter;
import io.dallelin.android.databinding.FragmentMailListBinding;
import io.dallelin.android.helper.ThreadSwipeHelper;
import io.dallelin.android.listeners.CCItemClickSupport;
import io.dallelin.android.models.MailListViewModel;
import io.dallelin.android.objects.blocks.MultiSelectionBlock;
import io.dallelin.android.objects.blocks.ThreadSwipeHelperBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;

import managers.CCFeatureType;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreGlobalActionsManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreOnboardingManager;
import managers.CanaryCoreStatusManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.CanaryCoreViewManager;

import objects.CCNullSafety;
import objects.CCThread;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

/**
 * Implements OnRefreshListener so the pull-to-refresh layout, which onViewCreated wires to this
 * fragment, calls onRefresh.
 */
public class MailListFragment extends CCFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Mirrors the adapter's selection mode and is set only through the setEditing callback. Row
     * clicks are ignored while it is true.
     */
    public boolean isEditing = false;
    /**
     * Created in onCreateView and removed in onDestroy, so the same instance must be passed to
     * both addObserver and removeObserver.
     */
    Observer observer;

    /**
     * Copied from the hosting MailListActivity in onCreate and cleared on the first onStart, so
     * the pro sheet is offered only once after creation.
     */
    boolean isModal;

    /**
     * View binding for the fragment layout. It is null until onCreateView runs, which is why the
     * selection callback and scrollToTop check it.
     */
    public FragmentMailListBinding outlets;
    MailListViewModel viewModel;


    MailListAdapter adapter;
    /**
     * Rebuilt on each compact-width row tap as three entries, with the tapped thread in the
     * middle.
     */
    List<CCThread> threadList;


    ThreadSwipeHelper threadSwipeHelper;
    /**
     * Taken from threadSwipeHelper. It is attached to the list outside selection mode and detached
     * while selecting, so swipes cannot act on rows while threads are checked.
     */
    ItemTouchHelper swiper;

    public ArrayList<TapTarget> tooltipTargets;

    /**
     * Builds the three targets only on the first call and reuses them afterwards. It looks up
     * views inside the main toolbar, so it needs the view created and the menu inflated. Targets
     * two and three both point at the same overflow item.
     */
    public ArrayList<TapTarget> getTooltipTargets() {
        if (tooltipTargets == null) {
            tooltipTargets = new ArrayList<>();

            tooltipTargets.add(TapTarget.forView(outlets.mainToolbar.findViewById(R.id.app_bar_dashboard), "Dashboard", "Dashboard lets you access useful information, all at one place.").id(1).textColor(android.R.color.white));
            tooltipTargets.add(TapTarget.forView(outlets.mainToolbar.findViewById(R.id.more), "Filter", "Use smart filters to view relevant emails only.").id(2).textColor(android.R.color.white));
            tooltipTargets.add(TapTarget.forView(outlets.mainToolbar.findViewById(R.id.more), "Bulk cleaner", "Use bulk cleaner to automatically delete less important mails.").id(3).textColor(android.R.color.white));
        }
        return tooltipTargets;
    }

    /**
     * Resumes the tour from the stored step count. For example, a stored count of 1 gives
     * subList(1, 3), so only the targets with ids 2 and 3 are shown. A stored 3 gives an empty
     * sequence.
     */
    public TapTargetSequence initialiseTapTargetSequence() {

        int index = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_TOOLTIPS_COUNT);

        // subList throws if the stored count is above 3 or below 0, so the stored value must stay
        // within the target ids 1 to 3.
        TapTargetSequence sequence = new TapTargetSequence(requireActivity())
                .targets(getTooltipTargets().subList(index, 3))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        // Finishing the whole sequence turns the tooltip flag off.
                        CanaryCorePreferencesManager.kPreferences().setBool("shouldShowTooltip", false);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // Stores the id of the step just passed, so a later launch starts with the
                        // next target. Because ids run from 1 to 3, the stored id doubles as the
                        // next start index.
                        CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_TOOLTIPS_COUNT, lastTarget.id());
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                })
                .continueOnCancel(true);
        return sequence;
    }

    /**
     * Localizes the action-mode menu titles. It runs once from onViewCreated, after the menu
     * exists.
     */
    private void initialiseActionModeToolbarLocal() {
        this.outlets.actionModeToolbar.getMenu().findItem(R.id.action_delete).setTitle(CCLocalizationManager.STR(R.string.Delete));
        this.outlets.actionModeToolbar.getMenu().findItem(R.id.more).setTitle(CCLocalizationManager.STR(R.string.More_Options));
        this.outlets.actionModeToolbar.getMenu().findItem(R.id.action_archive).setTitle(CCLocalizationManager.STR(R.string.Archive));
        this.outlets.actionModeToolbar.getMenu().findItem(R.id.action_spam).setTitle(CCLocalizationManager.STR(R.string.Spam));
        this.outlets.actionModeToolbar.getMenu().findItem(R.id.action_mark_unread).setTitle(CCLocalizationManager.STR(R.string.Unread));
        this.outlets.actionModeToolbar.getMenu().findItem(R.id.action_move_folder).setTitle(CCLocalizationManager.STR(R.string.Move_to));
    }

    /**
     * Localizes the main menu titles. It runs from onViewCreated after the menu is inflated, and
     * again on every mailListNeedsRefresh notification through the observer.
     */
    private void initialiseMailToolBarLocal() {
        this.outlets.mainToolbar.getMenu().findItem(R.id.more).setTitle(CCLocalizationManager.STR(R.string.More_Options));
        this.outlets.mainToolbar.getMenu().findItem(R.id.app_bar_bulk_cleaner).setTitle(CCLocalizationManager.STR(R.string.Bulk_Cleaner));
        this.outlets.mainToolbar.getMenu().findItem(R.id.app_bar_empty_folder).setTitle(CCLocalizationManager.STR(R.string.Empty_Folder));
        this.outlets.mainToolbar.getMenu().findItem(R.id.filter).setTitle(CCLocalizationManager.STR(R.string.Filters));
    }

    /**
     * Leaves selection mode by turning the auto cleaner off and resetting the adapter's selection
     * tracker. Back press, the navigation icon and every bulk action end here.
     */
    private void onDestroyActionMode() {
        CanaryCoreActiveManager.kCore().setIsAutoCleanerEnabled(false, true);
        adapter.resetTracker();
    }

    private void setIsModal() {
        // isModal keeps its default false unless the current activity is a MailListActivity.
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            if (activity instanceof MailListActivity) {
                isModal = ((MailListActivity) activity).isModal;
            }
        });
    }

    /**
     * Compact widths fill the parent. Medium widths take 40 percent of the display width in
     * integer pixels, so a 1001 px display gives 40040 / 100 = 400 px.
     */
    private void setWidthOfMaiList(boolean isScreenSizeChanged) {
            if (!CanaryCoreUtilitiesManager.kUtils().isMediumWidthClass()) {
                ViewGroup.LayoutParams params= outlets.mailListLayout.getLayoutParams();
                params.width= ViewGroup.LayoutParams.MATCH_PARENT;
                outlets.mailListLayout.setLayoutParams(params);
                // Only after a real size change is the active expanded thread cleared with null.
                // This makes a thread shown beside the list at medium width go away once the
                // layout falls back to full width.
                if(isScreenSizeChanged)
                    CanaryCoreActiveManager.kCore().setActiveThreadForExpandedView(null, getChildFragmentManager());
            }
            else {
                ViewGroup.LayoutParams params= outlets.mailListLayout.getLayoutParams();
                params.width= ((getResources().getDisplayMetrics().widthPixels)*40)/100;
                outlets.mailListLayout.setLayoutParams(params);
            }
    }
    
    
    /**
     * Posts to the main thread because onResume calls it from a background executor.
     */
    public void changeDeleteToDeleteForeverForTrash(boolean isTrash){
        Executor.executeOnMainThread(() -> {
            this.outlets.actionModeToolbar.getMenu().findItem(R.id.action_delete).setTitle(CCLocalizationManager.STR(isTrash ? R.string.Delete_Forever : R.string.Delete));
        });
    }

    @Override
    public boolean onBackPressed(){
        // While the auto cleaner or selection mode is on, the back press is consumed to leave
        // selection instead of navigating away.
        if(!CanaryCoreActiveManager.kCore().isAutoCleanerEnabled() && !CanaryCoreActiveManager.kCore().isSelectionModeOn())
            return super.onBackPressed();
        else {
            onDestroyActionMode();
            return true;
        }
    }
    
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes true so a rotation or resize into compact width also drops the expanded thread.
        setWidthOfMaiList(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the modal flag before registering, so onStart sees the value from the hosting
        // activity.
        setIsModal();
        CanaryCorePanesManager.kPanes().setMailListFragment(this);

        // Scoped to the current activity, so other fragments of that activity that ask the same
        // provider get this same view model.
        viewModel = new ViewModelProvider(CanaryCorePanesManager.kPanes().getCurrentActivity()).get(MailListViewModel.class);
        adapter = new MailListAdapter(getContext(), new MultiSelectionBlock() {
            @Override
            public void setEditing(boolean editing) {
                // The adapter can call this before onCreateView or after the view is gone. Without
                // this guard it would touch a null binding.
                if (outlets == null) return;

                // Computed before the assignment, so the notification fires only on a real change.
                // Two setEditing(true) calls in a row post once.
                boolean updated = editing != MailListFragment.this.isEditing;
                MailListFragment.this.isEditing = editing;
                if (editing) {
                    outlets.appBar.setVisibility(View.GONE);
                    outlets.actionAppBar.setVisibility(View.VISIBLE);

                    outlets.checkboxParent.setVisibility(View.VISIBLE);

                    // swiper is assigned in onCreateView, so this path relies on outlets being
                    // non-null, which the guard above ensures.
                    swiper.attachToRecyclerView(null);
                } else {

                    outlets.checkboxParent.setVisibility(View.GONE);

                    outlets.actionAppBar.setVisibility(View.GONE);
                    outlets.appBar.setVisibility(View.VISIBLE);

                    swiper.attachToRecyclerView(outlets.recyclerview);
                }
                if (updated) CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, null);
            }

            @Override
            public void setSelectAll(boolean isSelectedALl) {
                // Keeps the header checkbox and its label in step with the adapter. The label text
                // matches what the checkbox click listener sets.
                if(isSelectedALl) {
                    outlets.checkboxParent.setChecked(true);
                    outlets.checkboxParent.setText("   Unselect All");
                }
                else{
                    outlets.checkboxParent.setChecked(false);
                    outlets.checkboxParent.setText("   Select All");
                }
            }

            @Override
            public void updateTitle(String title) {
                // The unread toggle is refreshed even when no title is passed.
                updateToggleUnreadButton();

                if (title == null) return;
                outlets.actionModeToolbar.setTitle(title);
            }
        }, this, viewModel);

        CanaryCoreUpdateManager.kUpdater().checkForUpdates();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        outlets = FragmentMailListBinding.inflate(inflater, container, false);
        View view = outlets.getRoot();
        outlets.mainToolbar.setTitle(CCLocalizationManager.STR(R.string.Inbox) + " - " + CCLocalizationManager.STR( R.string.All));
        // Notifications may be posted from any thread, so the toolbar update is forced onto the
        // main thread.
        observer = (o, arg) -> {
            Executor.ensureOnMainThread(() -> {
                initialiseMailToolBarLocal();
            });
        };
        // false leaves the active expanded thread alone on the first layout.
        setWidthOfMaiList(false);
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.mailListNeedsRefresh, observer);
        // Callbacks let the helper read rows, trigger a view model refresh, flip the adapter's
        // swiping flag and drop a swiped thread at once. The adapter must already exist from
        // onCreate.
        threadSwipeHelper = new ThreadSwipeHelper(outlets.refreshView, adapter.data, outlets.recyclerview, adapter.isSwiping, new ThreadSwipeHelperBlock() {
            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public void refresh() {
                viewModel.refresh();
            }

            @Override
            public void setSwiping(boolean value) {
                adapter.isSwiping = value;
            }

            @Override
            public void removeItem(Object item) {
                // Rows that are not CCThread instances are not removed.
                if ((item instanceof CCThread)) {
                    adapter.removeThreadImmediately((CCThread)item);
                }
            }
        });
        // Only fetched here. It is attached in onViewCreated once the list has its adapter.
        swiper = threadSwipeHelper.getSwiper();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the addObserver in onCreateView.
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.mailListNeedsRefresh, observer);
    }

    @Override
    public void onDestroyView() {
        if (outlets != null && outlets.recyclerview != null) {
            // Detaches the click support added in onViewCreated before the view is torn down.
            CCItemClickSupport.removeFrom(outlets.recyclerview);
        }

        super.onDestroyView();
    }


    @Override
    public void onRefresh() {
        // A single background task runs the full sync of the active folder first, then a server
        // sync of inbox, sent, archive and trash, skipping any of them that is null.
        ParallelExecutor.kAsync().executeAsync(() -> {
            CanaryCoreActiveManager.kCore().withActiveFolder(
                    folder -> folder.synchronizeFully()
            );
            
            if (CanaryCoreActiveManager.kCore().inbox() != null)
                CanaryCoreActiveManager.kCore().inbox().synchronizeServer();
            if (CanaryCoreActiveManager.kCore().sent() != null)
                CanaryCoreActiveManager.kCore().sent().synchronizeServer();
            if (CanaryCoreActiveManager.kCore().archive() != null)
                CanaryCoreActiveManager.kCore().archive().synchronizeServer();
            if (CanaryCoreActiveManager.kCore().trash() != null)
                CanaryCoreActiveManager.kCore().trash().synchronizeServer();
        });

        
        // The spinner is stopped after a fixed 3 seconds, whether or not the sync has finished.
        DelayedExecutor.getInstance().executeDelayed(() -> {
            Executor.executeOnMainThread(() -> {
                /// Stop the refresh indicator
                outlets.refreshView.setRefreshing(false);
            });
        }, 3L, TimeUnit.SECONDS);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.refreshIfNeeded();
        ParallelExecutor.kAsync().executeAsync(() -> {
            CanaryCoreActiveManager.kCore().withActiveFolder(
                    folder -> {
                        // Folder type 6 is treated as trash and 5 as junk. Both show the
                        // empty-folder item, but only trash switches Delete to Delete Forever.
                        boolean isTrash = folder.type() == 6;
                        boolean isJunk = folder.type() == 5;
                        showEmptyFolderIcon(isTrash || isJunk);
                        changeDeleteToDeleteForeverForTrash(isTrash);
                    }
            );
        });

        CCAnalyticsManager.kAnalytics().trackScreen(
            "MailListFragment",
            this.getContext()
        );
    }
    
    @Override
    public void onResumeFragment(){
        // Refreshes the selection view and flags the mail list activity for an update, off the
        // main thread.
        ParallelExecutor.kAsync().executeAsync(() -> {
            CanaryCoreViewManager.kViews().refreshMailSelectionView();
	
			CanaryCorePanesManager.kPanes().withMailListActivity(
					activity -> activity.needsUpdate()
			);
		});
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isModal) {
            // Offers the pro sheet only when nothing has been purchased. isModal is cleared either
            // way, so the check runs once.
            if (!CanaryCoreOnboardingManager.kOnboard().hasPurchased) {
                CanaryCorePanesManager.kPanes().showGetProBottomFragment();
            }
            isModal = false;
        }
        // Runs on every start, not only the modal one.
        CCPurchaseManager.kPurchase().showSubscriptionWarningForActivePurchase();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        outlets.recyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The cast assumes the list's default animator is a SimpleItemAnimator. Turning off change
        // animations lets updated rows redraw in place without the crossfade, and the view model
        // gets the same animator.
        SimpleItemAnimator animator = (SimpleItemAnimator) outlets.recyclerview.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        viewModel.setAnimator(animator);
        outlets.recyclerview.setItemAnimator(animator);
        outlets.recyclerview.setAdapter(adapter);
        
        outlets.recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom, so a local sync starts on each
                // scroll-state change while the list sits at its end.
                if (!recyclerView.canScrollVertically(1)) {
                    /// Synchronize when scrolling to the end of the list for local data
                    ParallelExecutor.kAsync().executeAsync(() -> {
                        CanaryCoreActiveManager.kCore().withActiveFolder(
                                folder -> {
                                    folder.synchronizeLocally();
                                }
                        );
                    });
                }
                switch (newState){
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Dragging sets isDragging so the view model can tell a drag is underway.
                        // Going idle clears the flag and asks the view model to refresh if it
                        // needs to. Settling changes nothing.
                        if(viewModel!=null) {
                            viewModel.isDragging = false;
                            viewModel.refreshIfNeeded();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        if(viewModel!=null)
                            viewModel.isDragging = true;
                        break;
                }
            }
        });
        outlets.refreshView.setOnRefreshListener(this);
        Toolbar mainToolbar = outlets.mainToolbar;
        // A new status view is placed on this toolbar in the global status manager each time the
        // view is created.
        CanaryCoreStatusManager.kStatus().statusView = new CCStatusViewAndroid(mainToolbar);
        // The drawer is set up only when a MailListActivity hosts the fragment. The menu is
        // inflated with the current activity's inflater.
        CanaryCorePanesManager.kPanes().withMailListActivity(
                activity -> activity.setupDrawer(mainToolbar)
        );
        CanaryCorePanesManager.kPanes().withCurrentActivity(
                activity -> activity.getMenuInflater().inflate(R.menu.menu_mail_list_new, mainToolbar.getMenu())
        );
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(getContext(), mainToolbar);
        
        /// init action mode
        outlets.actionModeToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        outlets.actionModeToolbar.setNavigationOnClickListener(v -> {
            onDestroyActionMode();
        });

        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(getContext(), outlets.actionModeToolbar);
        initialiseActionModeToolbarLocal();
        
        // The checkbox has already toggled when the click arrives, so checked means select all and
        // unchecked means deselect all.
        outlets.checkboxParent.setOnClickListener((v -> {
            if(outlets.checkboxParent.isChecked()) {
                CanaryCoreActiveManager.kCore().setIsAutoSelectAllMailList();
                outlets.checkboxParent.setText("   Unselect All");
            }
            else{
                CanaryCoreActiveManager.kCore().setIsAutoDeselectAllMailList();
                outlets.checkboxParent.setText("   Select All");
            }
        }));
        
        // Each bulk action reads the selection first and only then calls onDestroyActionMode,
        // which resets the adapter's tracker. Reversing that order would run the action after the
        // tracker reset. Each action ends with a refresh.
        outlets.actionModeToolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
    
            if (id == R.id.action_delete) {
                adapter.data.trashSelection();
                
                CanaryCoreActiveManager.kCore().setAutoIsCleanerEnabled(false);
                onDestroyActionMode();
                refresh();
                return true;
            }

            else if (id == R.id.action_archive) {
                adapter.data.archiveSelection();

                CanaryCoreActiveManager.kCore().setAutoIsCleanerEnabled(false);
                onDestroyActionMode();
                refresh();
                return true;
            } else if (id == R.id.action_spam) {
                adapter.data.junkSelection();

                CanaryCoreActiveManager.kCore().setAutoIsCleanerEnabled(false);
                onDestroyActionMode();
                refresh();
                return true;
            } else if (id == R.id.action_mark_unread) {
                adapter.data.toggleUnread();

                CanaryCoreActiveManager.kCore().setAutoIsCleanerEnabled(false);
                onDestroyActionMode();
                refresh();
                return true;
            } else if (id == R.id.action_move_folder) {
                // Returns at once and leaves selection mode on. The callback exits it only when a
                // destination was chosen and moving is confirmed; a cancel keeps the selection.
                CanaryCorePanesManager.kPanes().openMoveMenu(adapter.data.selectedThreads(), (selection, shouldMove) -> {
                    if (!shouldMove || selection == null) return;


                    adapter.data.moveSelectedThreadsToDestinationFolder(selection);

                    CanaryCoreActiveManager.kCore().setAutoIsCleanerEnabled(false);
                    onDestroyActionMode();
                    refresh();
                });
                return true;
            } else if (id == R.id.more) {
                // Refreshes the unread toggle's title and icon as the overflow opens.
                updateToggleUnreadButton();
                return true;
            }
            return false;
        });

        // The menu was inflated above, so the items now exist to be localized.
        initialiseMailToolBarLocal();
        
        Menu mainMenu = mainToolbar.getMenu();
        MenuItem emptyItem = mainMenu.findItem(R.id.app_bar_empty_folder);
        // Hidden until onResume finds a trash or junk folder and calls showEmptyFolderIcon.
        emptyItem.setVisible(false);
        
        mainToolbar.setOnMenuItemClickListener((item) -> {
            int id = item.getItemId();

            if(id == R.id.read_receipt){
                // Locked features open the premium pane and return false instead of running the
                // feature.
                if(!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeReadReceipts)){
                    CanaryCorePanesManager.kPanes().showPremiumPane();
                    return false;
                }
                 CanaryCorePanesManager.kPanes().showActivityPane();
                return true;
            }else if (id == R.id.app_bar_bulk_cleaner) {
                if(!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeBulkCleaner)){
                    CanaryCorePanesManager.kPanes().showPremiumPane();
                    return false;
                }
                CanaryCoreActiveManager.kCore().setIsAutoCleanerEnabled(true, true);
                return true;
            } else if (id == R.id.app_bar_empty_folder) {

                // The folder is emptied only from the alert's confirm callback.
                CanaryCorePanesManager.kPanes().showEmptyFolderAlert(() -> {
                    adapter.data.emptyDisplayedFolder();
                });
                return true;
            } else if (id == R.id.filter) {
                CanaryCorePanesManager.kPanes().showFilter(this);
                return true;
            } else if (id == R.id.app_bar_dashboard) {
                
                if(!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeDashboard)){
                    CanaryCorePanesManager.kPanes().showPremiumPane();
                    return false;
                }
                
                CanaryCorePanesManager.kPanes().showDashboard(0);
                return true;
            }
            return false;
        });

        // Initial attachment. setEditing detaches and reattaches it as selection mode changes.
        swiper.attachToRecyclerView(outlets.recyclerview);
        
        CCItemClickSupport.addTo(outlets.recyclerview).setOnItemClickListener((recyclerView, position, v) -> {
            // Taps are ignored while selecting or swiping, and rows that are not threads do
            // nothing.
            if (!isEditing && !adapter.isSwiping) {
                if (adapter.getItem(position) instanceof CCThread) {
                    // Without a WebView provider no thread can be shown, so an alert is shown
                    // instead.
                    if(WebView.getCurrentWebViewPackage() == null){
                        CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
                        return;
                    }
                    // Medium width opens the thread in the expanded pane inside this fragment.
                    // Compact width opens a pager of the three threads.
                    if (CanaryCoreUtilitiesManager.kUtils().isMediumWidthClass()) {

                    CanaryCoreActiveManager.kCore().setActiveThreadForExpandedView((CCThread) adapter.getItem(position), getChildFragmentManager());
                    } else {

                        threadList = CCNullSafety.newList();
                        CCThread thread = (CCThread) adapter.getItem(position);
                        // The tapped thread is marked active before it is handed to the pager.
                        thread.isActiveThread = true;

                        /// Add previous thread
                        threadList.add(CanaryCoreGlobalActionsManager.kActions().dataSource.nextThreadToDisplayAfterThread((CCThread) adapter.getItem(position), 1));

                        /// Add active thread
                        threadList.add(thread);

                        /// Add succeeding thread
                        threadList.add(CanaryCoreGlobalActionsManager.kActions().dataSource.nextThreadToDisplayAfterThread((CCThread) adapter.getItem(position), 3));
                        CanaryCorePanesManager.kPanes().showThreadViewPager(threadList);
                    }
                }
            }
        });

        // Subscribed last, after the list has its layout manager, animator, adapter and swiper.
        adapter.subscribeToUI();
    }

    @Override
    public void refresh() {
        // The view model is set in onCreate. Calls that arrive before then do nothing.
        if(viewModel!=null)
            viewModel.refresh();
    }

    public void scrollToTop() {
        // Does nothing before the view is created.
        if (outlets != null && outlets.recyclerview != null) {
            outlets.recyclerview.smoothScrollToPosition(0);
        }
    }

    /**
     * Posts to the main thread because onResume calls it from a background task.
     */
    public void showEmptyFolderIcon(boolean isVisible){
        Executor.executeOnMainThread(() -> {
            this.outlets.mainToolbar.getMenu().findItem(R.id.app_bar_empty_folder).setVisible(isVisible);
        });
    }
    
    /**
     * Looks up the menu item on the calling thread, then queues the flag check on the view model's
     * refresh queue. Only the resulting menu change goes back to the main thread.
     */
    public void updateToggleUnreadButton() {
        MenuItem markAsReadItem = this.outlets.actionModeToolbar.getMenu().findItem(R.id.action_mark_unread);
        viewModel.runOnRefreshQueue(() -> {
            // Checks the selected threads for the SEEN flag. A true result offers Mark as Unread
            // with the outline icon, and a false result offers Mark as Read with the filled icon.
            adapter.data.doThreadsHaveFlag(adapter.data.selectedThreads(), new Flags(Flags.Flag.SEEN), result -> {
                Executor.executeOnMainThread(() -> {
                    if (result) {
                        markAsReadItem.setTitle(CCLocalizationManager.STR(R.string.Mark_as_Unread));
                        // The tint is applied to the drawable returned by copyOfImage, using the
                        // current activity's color.
                        Drawable icon = CCUtilityManagerAndroid.copyOfImage(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.outline_lens_24));
                        icon.setTint(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.material_on_background_emphasis_high_type));

                        markAsReadItem.setIcon(icon);
                    } else {
                        markAsReadItem.setTitle(CCLocalizationManager.STR(R.string.Mark_as_Read));
                        Drawable icon = CCUtilityManagerAndroid.copyOfImage(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_lens_24));
                        icon.setTint(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.material_on_background_emphasis_high_type));

                        markAsReadItem.setIcon(icon);
                    }
                });
            });
        });
    }
}
