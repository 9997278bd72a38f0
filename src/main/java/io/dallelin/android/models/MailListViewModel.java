/*
 * Builds the flat row list for the mail list screen from the active folder's headers and publishes
 * it through LiveData. Refresh requests come from two notifications or from direct calls. While a
 * refresh is running, the user is dragging, or the mail list fragment is not on top, a request is
 * only recorded in needsRefresh and replayed later. The refresh work runs on a serial queue, and
 * isRefreshing stays set until the RecyclerView item animator reports that its animations have
 * finished; then any recorded request is retried. Each refresh also pushes a new title to the
 * status view.
 */
package io.dallelin.android.models;

import Importance.CanaryCoreImportanceManager;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import async.DelayedExecutor;
import async.Executor;
import async.SerialExecutor;

import classes.CCFolderFilter;
import classes.CCSection;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.fragments.MailListFragment;
import io.dallelin.android.objects.CCActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreStatusManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCorePinnedThreadsManager;

import objects.CCContact;
import objects.CCSession;
import objects.CCThread;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCTime;

public class MailListViewModel extends ViewModel {

    private static String TAG = "[MailList]";

    /**
     * Starts true so the first refreshIfNeeded call performs a refresh. It is set whenever
     * shouldRefresh defers a request and cleared when a refresh starts.
     */
    private AtomicBoolean needsRefresh = new AtomicBoolean(true);
    /**
     * Set at the start of the queued refresh work and cleared only in the animation-finished
     * callback, so a refresh counts as running until the list has animated.
     */
    private AtomicBoolean isRefreshing = new AtomicBoolean(false);
    /**
     * Held weakly so the view model does not keep the animator alive; when it is empty, the finish
     * callback runs at once.
     */
    private WeakReference<SimpleItemAnimator> animator = new WeakReference<>(null);
    private MutableLiveData<List<Object>> liveData = new MutableLiveData<>();
    private SerialExecutor refreshQueue = new SerialExecutor("canary.mail.refresh");

    /**
     * Reset to -3 before each read, and left at -3 when the active-folder callback does not run.
     */
    private int displayedFolderType;

    /**
     * Set by callers during a drag; while it is true, refreshes are deferred instead of run.
     */
    public boolean isDragging = false;

    public MailListViewModel() {
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.mailListNeedsRefresh, (Observable observable, Object o) -> {
            refresh();
        });
        // A request held while another fragment or sheet covered the list is replayed once the
        // visible fragments change.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, (Observable observable, Object o) -> refreshIfNeeded());
    }

    private boolean isVisible() {
        CCActivity activity = CanaryCorePanesManager.kPanes().getCurrentActivity();
        return activity != null && activity.topVisibleFragment() instanceof MailListFragment;
    }

    /**
     * Returns false and records the request when it cannot run now: during a refresh, during a
     * drag, or when there is no current activity or its top visible fragment is not a
     * MailListFragment.
     */
    private boolean shouldRefresh() {
        if ((isRefreshing.get() || isDragging || !isVisible())) {
            Log.d(TAG, "Queuing");
            needsRefresh.set(true);
            return false;
        }

        return true;
    }

    /**
     * Drops threads whose messageCountForType() is zero and keeps every other item in order; a
     * null list gives an empty list. For example, [section, thread with 0, thread with 2] becomes
     * [section, thread with 2].
     */
    public ArrayList cleanList(ArrayList theList) {
        if (theList == null) {
            return new ArrayList();
        }

        ArrayList reallyAList = new ArrayList();
        for (Object thing : theList) {
            if (thing instanceof CCThread) {
                CCThread thread = (CCThread)thing;
                if (thread.messageCountForType() > 0) {
                    reallyAList.add(thread);
                }
            } else {
                reallyAList.add(thing);
            }
        }

        return reallyAList;
    }

    public ArrayList getList() {
        // Starts empty, so the result is an empty list whenever the active-folder callback does
        // not run.
        AtomicReference<ArrayList> ret = new AtomicReference<>(new ArrayList());
        CanaryCoreActiveManager.kCore().withActiveFolder(activeFolder -> {
            ret.set(cleanList(activeFolder.headers()));
        });

        return ret.get();
    }

    public LiveData<List<Object>> getLiveData() {
        return liveData;
    }

    public void refresh() {
        if (!shouldRefresh()) { // if we're busy or hidden, queue it for later
            return;
        }

        // The check is repeated inside the queued task because a refresh, a drag or a fragment
        // change can happen between queuing and running.
        refreshQueue.executeAsync(() -> {
            if (!shouldRefresh()) { // if we're busy or hidden, queue it for later
                return;
            }

            isRefreshing.set(true);

            final double startedAt = CCTime.kSystemTime();
            Log.d(TAG, "Refreshing");
            // Cleared before the work, so a request that arrives during this refresh sets it again
            // and is replayed by the finish callback.
            needsRefresh.set(false);

            ArrayList originalList;
            ArrayList sectionsList;
            displayedFolderType = -3;

            CanaryCoreActiveManager.kCore().withActiveFolder(activeFolder -> {
                displayedFolderType = activeFolder.type();
            });

            originalList = getList();

            CanaryCoreActiveManager.kCore().withActiveFolder(activeFolder -> {
                // A list under 100 rows from a folder whose local sync has not finished triggers a
                // local synchronization.
                if (originalList.size() < 100 && !activeFolder.mHasFinishedLocalSync) {
                    activeFolder.synchronizeLocally();
                }
            });

            // Also updates each thread's pinned flag as a side effect. Non-thread items, and
            // threads whose account is missing or disabled, map to a null section.
            sectionsList = CCSection.sectionsFromItems(originalList, item -> {
                if (item instanceof CCThread) {
                    CCThread thread = (CCThread) item;
                    thread.setIsPinned(CanaryCorePinnedThreadsManager.kPinned().isThreadPinned(thread));
                    CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
                    if (session != null && session.isEnabled()) {
                        return thread.section();
                    }
                }

                return null;
            });

            // Row order: the optional "Important" and "Features" marker strings, the Favorites
            // section with its contact row, then each section followed by its items.
            ArrayList list = new ArrayList();
            if (CanaryCoreCopilotManager.kCopilot().canShowCopilotForInbox()
                    && CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_INBOX)
                    && CanaryCoreImportanceManager.kImportance().importantItems().size() > 0) {
                list.add("Important");
            }

            if (CanaryCoreFeatureManager.kFeatures().shouldShowFeatureSection()) {
                list.add("Features");
            }

            if (CCFolderFilter.hasFocusPredicate()) {
                ArrayList<CCContact> contacts = new ArrayList<>();
                contacts.addAll(CanaryCoreContactManager.kContacts().pinnedContacts());

                list.add(new CCSection(CCLocalizationManager.STR(R.string.Favorites)));
                // An extra contact carrying "toContactsFragment" is always appended after the
                // pinned contacts.
                contacts.add(new CCContact(CCLocalizationManager.STR(R.string.Add), "toContactsFragment"));
                list.add(contacts);

            }

            for (Object r : sectionsList) {
                if (r == null) continue;
                list.add(r);
                if (((CCSection)r).items != null) {
                    // The Pinned section's header is always added, but its threads are added only
                    // when the pinned-section preference is on; other sections always list their
                    // items.
                    if ((!((CCSection)r).title.equalsIgnoreCase(CCLocalizationManager.STR(LocalStrings.Pinned))) || (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_PINNED_SECTION))) {
                        list.addAll(((CCSection)r).items);
                    }
                }
            }

            // postValue is used because this runs on the refresh queue, not the main thread.
            liveData.postValue(list);
            updateTitle();
            RecyclerView.ItemAnimator.ItemAnimatorFinishedListener onFinish = () -> {
                Log.d(TAG, "Finished: " + (CCTime.kSystemTime() - startedAt));
                isRefreshing.set(false);

                // After 100 ms, a request deferred during this refresh is run; if nothing was
                // deferred, the call does nothing.
                DelayedExecutor.getInstance().executeDelayed(this::refreshIfNeeded, 100, TimeUnit.MILLISECONDS);
            };

            Executor.executeOnMainThread(() -> {
                if (animator.get() != null) {
                    // The item animator calls the listener at once if no animations are running,
                    // otherwise when they end, so isRefreshing stays set through the list
                    // animation.
                    animator.get().isRunning(onFinish);
                } else {
                    onFinish.onAnimationsFinished();
                }
            });
        });
    }

    public void refreshIfNeeded() {
        if (needsRefresh.get()) {
            refresh();
        }
    }

    /**
     * Shares refreshQueue with refresh, so this work is queued alongside the refresh tasks.
     */
    public void runOnRefreshQueue(Runnable runnable) {
        refreshQueue.executeAsync(runnable);
    }

    public void setAnimator(SimpleItemAnimator anim) {
        animator = new WeakReference<>(anim);
    }

    /**
     * Defaults to Inbox. An outline folder of type 1 with a Gmail predicate shows its Gmail
     * category when one is known, and any other outline folder shows "<name> - All". A non-outline
     * folder shows "<name> - <session name>", using All when the session has no name, and stays
     * Inbox when there is no active session.
     */
    public void updateTitle() {
        final AtomicReference<String> title = new AtomicReference<>();

        title.set(CCLocalizationManager.STR(R.string.Inbox));

        CanaryCoreActiveManager.kCore().withActiveFolder(activeFolder -> {
            if (activeFolder.isOutline()) {
                if (activeFolder.type() == 1 && activeFolder.hasGmailPredicate) {
                    String category = CCFolderFilter.gmailCategoryForFlag(activeFolder.gmailPredicateType);
                    if (category != null) {
                        title.set(category);
                    }
                } else {
                    title.set(activeFolder.localizedDisplayName() + " - " + CCLocalizationManager.STR(R.string.All));
                }
            } else {
                CCSession session = CanaryCoreActiveManager.kCore().activeSession;
                if (session != null) {
                    String sessionName = session.sessionName();
                    if (sessionName == null) {
                        sessionName = CCLocalizationManager.STR(R.string.All);
                    }
                    title.set(activeFolder.localizedDisplayName() + " - " + sessionName);
                }
            }
        });

        // The status view is updated on the main thread and skipped while none is set.
        Executor.executeOnMainThread(() -> {
            if (CanaryCoreStatusManager.kStatus().statusView != null)
                CanaryCoreStatusManager.kStatus().statusView.updateTitle(title.get());
        });
    }

}
