/*
 * Turns left and right swipes on mail-list rows into per-thread actions and then either removes
 * the row or slides it back into place. An ItemTouchHelper callback draws the swipe, maps the
 * direction to the trailing or leading primary swipe, and passes that swipe's type code to
 * handleAction. handleAction performs the action and then calls handleRowAnimation. A separate
 * touch listener only watches gestures and raises the block's swiping flag early for horizontal
 * drags. isSwiping, the pull-to-refresh enabled state and lastDX are shared between these paths.
 * The constructor builds the swiper but does not attach it; callers obtain it through getSwiper.
 */
package io.dallelin.android.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import async.DelayedExecutor;
import async.Executor;

import classes.CCMailTableDataSource;

import core.classes.CCSwipeHelper;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.fragments.SnoozeBottomSheet;
import io.dallelin.android.objects.blocks.ThreadSwipeHelperBlock;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.CCFeatureType;
import managers.CCSwipeManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreGlobalActionsManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreUnsubscribeManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCFolderObject;
import objects.CCNullSafety;
import objects.CCThread;
import objects.blocks.SwipeCompletionHandler;

import shared.CCLog;

public class ThreadSwipeHelper {

    /**
     * Built by initSwiperCallback; finishSwipe detaches it and re-attaches it to recyclerView
     * after each slide-back.
     */
    ItemTouchHelper swiper;

    ItemTouchHelper.SimpleCallback swiperCallback;

    /**
     * One Paint reused for every swipe frame that onChildDraw renders.
     */
    Paint paint = new Paint();

    /**
     * The dX from the previous swipe frame, passed to renderSwipe together with the current dX. It
     * is reset to 0 whenever a frame arrives with dX of 0.
     */
    float lastDX = 0;

    /**
     * When true, handleRowAnimation never removes a row and always slides it back, even for
     * actions that moved the thread out of the folder.
     */
    boolean isSwipeForSearch = false;

    /**
     * Disabled while an ItemTouchHelper swipe is active so that pull-to-refresh does not compete
     * with it. It is re-enabled on release and after every action.
     */
    SwipeRefreshLayout refreshView;

    CCMailTableDataSource data;

    RecyclerView recyclerView;

    /**
     * True only between the start of an ItemTouchHelper swipe and the next state change.
     * scheduleSwipingReset reads it when its timer fires, not when it is scheduled.
     */
    boolean isSwiping;

    /**
     * Supplies the item at an adapter position, removes items, refreshes the list and receives the
     * swiping flag.
     */
    ThreadSwipeHelperBlock helper;

    /**
     * initSwiperCallback runs first so that swiper exists before any touch can reach finishSwipe.
     */
    public ThreadSwipeHelper(SwipeRefreshLayout refresh_view, CCMailTableDataSource data, RecyclerView recycler_view, boolean is_swiping, ThreadSwipeHelperBlock helper) {
        this.refreshView = refresh_view;
        this.data = data;
        this.recyclerView = recycler_view;
        this.isSwiping = is_swiping;
        this.helper = helper;
        this.initSwiperCallback();
        this.initSwipeTouchDetector();
    }

    /**
     * Slides the row's translationX from wherever the swipe left it back to 0 and then resets the
     * touch helper. A row whose swipe completed would otherwise stay offset and could not be
     * swiped again.
     */
    private void finishSwipe(RecyclerView.ViewHolder view_holder) {
        View view = view_holder.itemView;
        // Guards against a holder without a view; in that case nothing animates and the helper is
        // not reset.
        if (view == null) return;

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", new float[]{view.getTranslationX(), 0});
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Re-attach to reset the touch helper's swipe state
                swiper.attachToRecyclerView(null);
                swiper.attachToRecyclerView(recyclerView);
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Adds a listener that only observes touches: it always returns false, so scrolling and the
     * ItemTouchHelper still receive every event. A move counts as a swipe once horizontal travel
     * exceeds the system touch slop and also exceeds vertical travel. The block's flag can
     * therefore be raised before the ItemTouchHelper itself enters the swipe state.
     */
    private void initSwipeTouchDetector() {
        final int touch_slop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // Start point of the current gesture, overwritten on each ACTION_DOWN.
            float downX, downY;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                int action = event.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        float dx = Math.abs(event.getX() - downX);
                        float dy = Math.abs(event.getY() - downY);

                        // Example with a slop of 24: a move from (100,200) to (140,210) gives dx
                        // 40 and dy 10, so it counts. A move to (110,260) gives dx 10, which is
                        // under the slop, so it does not. The flag is only ever set here; clearing
                        // happens through scheduleSwipingReset.
                        if (dx > touch_slop && dx > dy) {
                            helper.setSwiping(true);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    // Lifting or cancelling does not clear the flag immediately; the delayed reset
                    // decides.
                    case MotionEvent.ACTION_CANCEL: {
                        scheduleSwipingReset();
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * After 300 ms, on the main thread, clears the block's swiping flag unless an ItemTouchHelper
     * swipe is active by then. The flag therefore stays true for at least 300 ms after a gesture
     * ends.
     */
    private void scheduleSwipingReset() {
        DelayedExecutor.getInstance().executeDelayed(() -> {
            Executor.executeOnMainThread(() -> {
                if(!isSwiping) helper.setSwiping(false);
            });
        }, 300L, TimeUnit.MILLISECONDS);
    }


    public ItemTouchHelper getSwiper() {
        return swiper;
    }

    /**
     * Records a swipe event, then branches on the swipe action code, performs that action on a
     * one-element thread list and hands the row to handleRowAnimation. Codes 5 and 10 do that
     * later from a callback. The locked premium branches return early, so for them neither
     * handleRowAnimation nor the notification at the end runs. A code with no branch only posts
     * the notification.
     */
    public void handleAction(RecyclerView.ViewHolder view_holder, int action, CCThread thread, SwipeCompletionHandler block) {
        ArrayList<CCThread> threads = new ArrayList<>();
        threads.add(thread);
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventSwipe);

        // Despite the name, this ends up true when the active folder no longer contains the
        // thread, which means the row should be removed. It is an AtomicBoolean because lambdas
        // can only capture effectively final holders, and it is read right after withActiveFolder
        // returns.
        AtomicBoolean has_thread = new AtomicBoolean(false);
        // Toggling unread, starred or pinned keeps the thread in the list, so the row is never
        // removed, only slid back.
        if (action == 6) {
            CanaryCoreGlobalActionsManager.kActions().dataSource.toggleUnreadForThreads(threads);
            handleRowAnimation(view_holder, false, true, block);
            CanaryCoreViewManager.kViews().refreshMailSelectionView();

        }
        else if (action == 8) {
            CanaryCoreGlobalActionsManager.kActions().dataSource.toggleStarredForThreads(threads);
            handleRowAnimation(view_holder, false, true, block);
            CanaryCoreViewManager.kViews().refreshMailSelectionView();

        }
        else if (action == 7) {
            // Pinning requires the pin-emails feature; when it is locked, the premium pane is
            // shown and the method returns without sliding the row back.
            if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePinEmails)) {
                CanaryCoreGlobalActionsManager.kActions().dataSource.togglePinnedForThreads(threads);
                handleRowAnimation(view_holder, false, true, block);
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
            }
            else {
                CanaryCorePanesManager.kPanes().showPremiumPane();
                return;
            }
        }
        else if (action == 3) {
            CCLog.d("[SWIPES] Archiving " + thread, "handleAction: " + thread.mids.size());
            // Moves the thread with folder code 7, then asks the active folder whether the thread
            // is gone. Only then is the row removed, and the log line records which case happened.
            CanaryCoreGlobalActionsManager.kActions().dataSource.moveThreads(threads, 7);
            CanaryCoreActiveManager.kCore().withActiveFolder(folder -> has_thread.set(!folder.containsThread(thread)));
            if (has_thread.get()) {
                CCLog.d("[SWIPES] Archiving " + thread, "Success: " + thread.mids.size());
            } else {
                CCLog.d("[SWIPES] Archiving " + thread, "Failed: " + thread.mids.size());
            }
            handleRowAnimation(view_holder, has_thread.get(), true, block);
        }
        else if (action == 4) {
            CCLog.d("[SWIPES] Deleting " + thread, "handleAction: " + thread.mids.size());
            // Three cases depend on the displayed folder. Type -5 cancels the send and always
            // removes the row. Type 6 removes the thread through removeSelectedThreads. Any other
            // type, or a null folder, moves the thread with code 6.
            CCFolderObject displayed_folder = data.displayedFolder;
            if(displayed_folder != null && displayed_folder.type() == -5) {
                thread.cancelSend();
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
                handleRowAnimation(view_holder, true, true, block);
            }
            else if(displayed_folder != null && displayed_folder.type() == 6) {
                // Outline folders are removed by their type with no folder object; other folders
                // are removed by passing the displayed folder cast to CCFolder with type 0.
                if(displayed_folder.isOutline()) {
                    data.removeSelectedThreads(threads, displayed_folder.type(), null);
                } else {
                    data.removeSelectedThreads(threads, 0, (CCFolder) displayed_folder);
                }

                CanaryCoreViewManager.kViews().refreshMailSelectionView();
                CanaryCoreActiveManager.kCore().withActiveFolder(folder -> has_thread.set(!folder.containsThread(thread)));
                handleRowAnimation(view_holder, has_thread.get(), true, block);
            }
            else {
                // This branch moves the thread through the table data source, while the archive
                // branch uses the global actions data source.
                data.moveThreads(threads, 6);
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
                CanaryCoreActiveManager.kCore().withActiveFolder(folder -> has_thread.set(!folder.containsThread(thread)));
                if (has_thread.get()) {
                    CCLog.d("[SWIPES] Deleting " + thread, "Success: " + thread.mids.size());
                } else {
                    CCLog.d("[SWIPES] Deleting " + thread, "Failed: " + thread.mids.size());
                }
                handleRowAnimation(view_holder, has_thread.get(), true, block);
            }
        }
        else if (action == 11) {
            // Moves the thread with folder code 5 and removes the row only if the active folder no
            // longer contains it.
            CanaryCoreGlobalActionsManager.kActions().dataSource.moveThreads(threads, 5);
            CanaryCoreViewManager.kViews().refreshMailSelectionView();
            CanaryCoreActiveManager.kCore().withActiveFolder(folder -> has_thread.set(!folder.containsThread(thread)));
            handleRowAnimation(view_holder, has_thread.get(), true, block);

        }
        else if(action == 1) {
            // Codes 1 and 2 both open the compose pane for the root header, with modes 1 and 3;
            // the row always stays and slides back.
            CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(thread.rootHeader, 1);
            handleRowAnimation(view_holder, false, true, block);
        }
        else if(action == 2) {
            CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(thread.rootHeader, 3);
            handleRowAnimation(view_holder, false, true, block);
        }
        else if(action == 9) {
            // Unsubscribes using the root message id; the row always stays.
            CanaryCoreUnsubscribeManager.kUnsubscribe().unsubscribe(thread.rootMid());
            handleRowAnimation(view_holder, false, true, block);
        }
        else if (action == 5) {
            // The move menu answers asynchronously. Only a successful pick of a non-null folder
            // moves the thread, and the row is removed if it left the active folder. A cancel
            // slides the row back at once, without the 300 ms delay.
            CanaryCorePanesManager.kPanes().openMoveMenu(threads, (selected, success) -> {
                if (success && selected != null) {
                    data.moveThreads(threads, selected);
                    CanaryCoreActiveManager.kCore().withActiveFolder(folder -> has_thread.set(!folder.containsThread(thread)));
                    handleRowAnimation(view_holder, has_thread.get(), true, block);
                } else {
                    handleRowAnimation(view_holder, false, false, block);
                }
            });
        }
        else if(action == 10) {
            // Snoozing requires the snooze-times feature. The sheet's success flag becomes the
            // remove flag, so a snoozed row is removed and a failed one slides back. When the
            // feature is locked, the method returns early.
            if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeSnoozeTimes)) {
                SnoozeBottomSheet sheet = new SnoozeBottomSheet(CCNullSafety.newList(new CCThread[]{thread}), success -> handleRowAnimation(view_holder, success, true, block), 0);
                CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> sheet.show(activity.getSupportFragmentManager(), "Snooze"));
            } else {
                CanaryCorePanesManager.kPanes().showPremiumPane();
                return;
            }
        }
        else if(action == 0) {
            // Code 0 performs no action and just slides the row back.
            handleRowAnimation(view_holder, false, true, block);

        }
        // Runs for every branch that did not return early. This includes codes 5 and 10, whose
        // outcome is still pending at this point. The thread-update notification is posted only
        // when the root header has a non-empty mid.
        String hdr_mid = null;
        if(thread != null && thread.rootHeader != null) hdr_mid = thread.rootHeader.mid;
        if(hdr_mid != null && !hdr_mid.isEmpty()) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.threadUpdate, hdr_mid);
        }
    }

    /**
     * Re-enables pull-to-refresh, then either removes the row through the block or slides it back.
     * The slide-back happens after 300 ms when animate is true and immediately otherwise. Search
     * mode forces the slide-back path. block.call(true) runs on every path and fires before a
     * delayed slide-back has started.
     */
    public void handleRowAnimation(RecyclerView.ViewHolder view_holder, boolean remove_item, boolean animate, SwipeCompletionHandler block) {
        refreshView.setEnabled(true);

        if (remove_item && !isSwipeForSearch) {
            int position = view_holder.getAdapterPosition();
            // NO_POSITION means the holder is no longer bound to an item; removal is skipped but
            // the list is still refreshed.
            if (position != RecyclerView.NO_POSITION) {
                // The item is looked up by position but removed by object.
                Object view = helper.getItem(position);

                if (view != null) {
                    helper.removeItem(view);
                }
            }
            helper.refresh();
        }
        else {
            if(animate) {
                DelayedExecutor.getInstance().executeDelayed(() -> {
                    Executor.executeOnMainThread(() -> finishSwipe(view_holder));
                }, 300L, TimeUnit.MILLISECONDS);
            } else {
                finishSwipe(view_holder);
            }
        }
        block.call(true);
    }

    /**
     * Each call builds a new callback and a new ItemTouchHelper and replaces both fields.
     */
    public void initSwiperCallback() {
        // Drag flags are 0, so rows cannot be dragged to reorder; they can only be swiped left or
        // right.
        this.swiperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Row types 1, 3 and 4 cannot be swiped
                if(viewHolder != null && viewHolder.getItemViewType() != 1 && viewHolder.getItemViewType() != 3 && viewHolder.getItemViewType() != 4) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
                // A null holder also gets 0, so it cannot be swiped.
                return 0;
            }

            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // A row must travel half its width before release counts as a swipe; a shorter
                // swipe snaps back without calling onSwiped.
                return  0.5f;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returns false because dragging is disabled.
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Positive dX, a rightward swipe, renders the leading primary swipe, and negative
                // dX renders the trailing one. For example, dX of -120 draws the trailing primary
                // swipe with lastDX from the frame before. The super call still moves the row
                // itself.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (dX != 0) {
                        CCSwipeHelper.renderSwipe(dX > 0 ? CCSwipeManager.kSwipes().leadingPrimary() : CCSwipeManager.kSwipes().trailingPrimary(), c, paint, viewHolder, dX, lastDX);
                    }
                    lastDX = dX;
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read before any action runs. The item there is cast to CCThread,
                // and the swipeable row types are expected to hold threads.
                int position = viewHolder.getAdapterPosition();

                refreshView.setEnabled(true);

                CCThread view = (CCThread)helper.getItem(position);

                // LEFT runs the trailing primary action and RIGHT runs the leading one, which
                // matches the dX sign used for drawing. The completion lambdas do nothing.
                switch (direction) {
                    case ItemTouchHelper.LEFT: {
                        handleAction(viewHolder, CCSwipeManager.kSwipes().trailingPrimary().type, view, (completed) -> {

                        });
                        break;
                    }

                    case ItemTouchHelper.RIGHT: {
                        handleAction(viewHolder, CCSwipeManager.kSwipes().leadingPrimary().type, view, (completed) -> {

                        });
                        break;
                    }
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Entering the swipe state marks swiping and disables refresh. Any other state,
                // such as idle after release, re-enables refresh, clears isSwiping and schedules
                // the delayed reset of the block's flag.
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    isSwiping = true;
                    helper.setSwiping(true);
                    refreshView.setEnabled(false);
                } else {
                    refreshView.setEnabled(true);
                    isSwiping = false;
                    scheduleSwipingReset();
                }
                // The super call keeps ItemTouchHelper's own selection handling working.
                super.onSelectedChanged(viewHolder, actionState);
            }
        };
        this.swiper = new ItemTouchHelper(swiperCallback);
    }

    /**
     * Switches handleRowAnimation between removing rows and always sliding them back.
     */
    public void setIsSwipeForSearch(boolean search) {
        isSwipeForSearch = search;
    }
}
