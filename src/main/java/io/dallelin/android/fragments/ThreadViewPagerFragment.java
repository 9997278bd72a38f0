/*
 * Shows one mail thread at a time in a swipeable ViewPager2 and lets the toolbar act on it. The
 * threads come from currentList, a three-slot ring whose slots 0–2 sit at pager positions 1–3. On
 * each settled page, updateThreads asks the actions data source for threads to fill the other two
 * slots, pushes them to the adapter and makes the selected slot's thread currentThread. Toolbar
 * item ids are thread-action types, so the click switch routes each type to a didPress handler,
 * and updatePinnedState repaints the pin, snooze and star icons after changes. Handlers that take
 * the thread out of view call showNextThread first, which marks the thread to ignore and then
 * moves the pager or leaves the screen.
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
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import caches.CanaryCoreThreadCache;

import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.adapters.ThreadViewPagerAdapter;
import io.dallelin.android.databinding.ViewPagerFragmentBinding;
import io.dallelin.android.sheets.CCBottomSheet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.Flags;

import managers.CCFeatureType;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreGlobalActionsManager;
import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreThreadActionsManager;
import managers.CanaryCoreUnsubscribeManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCThread;
import objects.CCThreadAction;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;

public class ThreadViewPagerFragment extends CCFragment {

    /**
     * Created in onCreateView over currentList and dropped in onDestroyView; updateThreads passes
     * changed slots to it at position index + 1.
     */
    ThreadViewPagerAdapter adapter;
    ViewPager2 viewPager2;
    /**
     * View binding for the pager and its toolbar; every menu lookup goes through
     * outlets.viewpagertoolbar, so it must be inflated before prepareActionsMenu or
     * updatePinnedState run.
     */
    ViewPagerFragmentBinding outlets;

    /**
     * Three-slot ring of threads; the slot for pager position p is p - 1, and a null slot means
     * there is no thread to show there.
     */
    List<CCThread> currentList = CCNullSafety.newList();
    /**
     * The thread the toolbar actions apply to; taken from the middle slot at start and from the
     * selected slot in updateThreads.
     */
    private CCThread currentThread;

    /**
     * Bundle key under which only the current thread's tid is saved; onCreate rebuilds the ring
     * from it.
     */
    private static final String kCurrentThreadId = "currentThreadId";

    public ThreadViewPagerFragment(List<CCThread> list) {
        super();

        this.currentList = list;
        // Slot 1 is the middle one, matching pager position 2, which onCreateView opens first.
        this.currentThread = CCNullSafety.getList(currentList, 1);
    }

    /**
     * Used on recreation; currentList starts from CCNullSafety.newList() and onCreate fills it
     * from the saved state.
     */
    public ThreadViewPagerFragment() {
        super();
    }

    /**
     * Returns the thread's root header, building it if needed. ensureRootHeader is tried first,
     * and refresh() runs only when that leaves the header null and the thread has no mids. A
     * thread with mids but still no root header, or a null thread, gives null.
     */
    private CCHeader ensureHeader(final CCThread t) {
        if (t != null) {
            t.ensureRootHeader();
            if (t.rootHeader != null)
                return t.rootHeader;

            if (t.mids == null) {
                t.refresh();
                if (t.rootHeader != null)
                    return t.rootHeader;
            }
        }
        return null;
    }

    // ViewPager2 has no public API for the touch slop, so it is scaled via reflection
    private void setSwipeSensitivity(int factor) {
        // Any failure here, such as a missing private field, is caught and logged, and the pager
        // keeps its default slop.
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager2);

            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int touchSlop = (int) touchSlopField.get(recyclerView);
            // Multiplying the slop makes a drag travel further before it counts as a swipe; with
            // factor 4, a slop of 8 px becomes 32 px.
            touchSlopField.set(recyclerView, touchSlop * factor);
        } catch (Exception e) {
            e.printStackTrace();
            CCLog.d("ViewPager", "setSwipeSensitivity: " + e.getMessage());
        }
    }

    /**
     * Called after a page is selected; a null slot means there is no thread in that direction, so
     * the screen is closed by a back press.
     */
    public void checkIfThreadIsNull(CCThread t) {
        if (t == null) {
            getActivity().onBackPressed();
            return;
        }
    }

    /**
     * Like the other moving handlers, this calls showNextThread before the move, so the pager has
     * already moved and the thread is marked to ignore when moveThreads runs.
     */
    public void didPressArchiveButton(CCThread t) {
        if (t == null)
            return;

        showNextThread(t);
        CanaryCoreGlobalActionsManager.kActions().moveThreads(CCNullSafety.newList(t), 7);
    }

    public void didPressDeleteButton(final CCThread t) {
        if (t == null)
            return;

        showNextThread(t);
        // When the thread's active type is 6, it is removed through the data source instead of
        // moved; onViewCreated renames the delete item to Delete Forever for the same case.
        if (t.activeType() == 6)
            CanaryCoreGlobalActionsManager.kActions().dataSource.removeSelectedThreads(CCNullSafety.newList(t), 6, null);
        else
            CanaryCoreGlobalActionsManager.kActions().moveThreads(CCNullSafety.newList(t), 6);
    }

    public void didPressJunkButton(final CCThread t) {
        if (t == null)
            return;

        showNextThread(t);
        CanaryCoreGlobalActionsManager.kActions().moveThreads(CCNullSafety.newList(t), 5);
    }

    public void didPressMoveToButton(final CCThread t) {
        // There is no null check here: the move menu opens for any thread, and nothing happens
        // unless a folder comes back and selected is true.
        CanaryCorePanesManager.kPanes().openMoveMenu(CCNullSafety.newList(t), (final CCFolder fo, final Boolean selected) -> {
            if (!selected || fo == null)
                return;

            this.showNextThread(t);
            CanaryCoreGlobalActionsManager.kActions().dataSource.moveThreads(CCNullSafety.newList(t), fo);
        });
    }

    public void didPressPinnedButton(final CCThread t) {
        if (t == null)
            return;

        // Pinning is gated by a feature flag; when it is locked, the premium pane is shown and the
        // thread is left unchanged.
        if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePinEmails)) {
            CanaryCorePanesManager.kPanes().showPremiumPane();
            return;
        }

        CanaryCorePinnedThreadsManager.kPinned().toggleThread(t);
        // Icons are repainted after the toggle so the pin shows the new state, then the mail list
        // view is refreshed.
        updatePinnedState(t);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    public void didPressSnoozeButton(final CCThread t) {
        if (t == null) return;

        if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeSnoozeTimes)) {
            CanaryCorePanesManager.kPanes().showPremiumPane();
            return;
        }

        // When the callback reports popped, the icons are repainted and a threadUpdate
        // notification carrying the root header's mid is posted, but only if that mid exists.
        new SnoozeBottomSheet(CCNullSafety.newList(t), (popped) -> {
            if (popped) {
                updatePinnedState(t);
                if (t != null && t.rootHeader != null && t.rootHeader.mid != null)
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.threadUpdate, t.rootHeader.mid);
            }
        }, 0).show(getActivity().getSupportFragmentManager(), "Snooze");
    }

    public void didPressStarButton(final CCThread t) {
        if (t == null)
            return;

        // Star toggling is not gated, unlike pin and snooze.
        CanaryCoreGlobalActionsManager.kActions().dataSource.toggleStarredForThreads(CCNullSafety.newList(t));
        updatePinnedState(t);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    public void didPressThreadReplyButton(final CCThread thread) {
        // Reply actions need the root header; without one, nothing is shown.
        final CCHeader header = ensureHeader(thread);
        if (header == null)
            return;

        // A header with drafts skips the menu and opens compose in mode 4 directly.
        if (header.hasDrafts()) {
            CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 4);
            return;
        }

        // Modes passed to showComposePaneForMessageHeader are 1 for Reply, 2 for Reply All and 3
        // for Forward; each action dismisses the sheet after opening compose.
        final CCBottomSheet pop = new CCBottomSheet();
        pop.addAction(CCLocalizationManager.STR(R.string.Reply), () -> {
            CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 1);
            pop.dismiss();
        });

        // Reply All is offered only when allRecipients has more than one entry.
        if (header.allRecipients().size() > 1)
            pop.addAction(CCLocalizationManager.STR(R.string.Reply_All), () -> {
                CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 2);
                pop.dismiss();
            });

        pop.addAction(CCLocalizationManager.STR(R.string.Forward), () -> {
            CanaryCorePanesManager.kPanes().showComposePaneForMessageHeader(header, 3);
            pop.dismiss();
        });

        CanaryCorePanesManager.kPanes().withCurrentActivity(act -> {
            pop.show(act.getSupportFragmentManager(), "Forward/Reply");
        });
    }

    public void didPressUnsubscribeButton(final CCThread thread) {
        if (thread == null)
            return;

        // The stored root header is used first; ensureHeader runs only when it is missing, and a
        // null result skips the unsubscribe.
        var header = thread.rootHeader != null ? thread.rootHeader : this.ensureHeader(thread);
        if (header != null)
            CanaryCoreUnsubscribeManager.kUnsubscribe().unsubscribe(header.mid);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong returns 0 when the key is absent, so a zero tid means nothing was saved. The
        // found thread is placed in the middle of a null, thread, null ring, so position 2, opened
        // in onCreateView, shows it.
        if (savedInstanceState != null) {
            Long savedLong = savedInstanceState.getLong(kCurrentThreadId);
            if (savedLong != null && savedLong != 0) {
                this.currentThread = CanaryCoreThreadCache.kThreads().threadForTid(savedLong);
                this.currentList.add(null);
                this.currentList.add(this.currentThread);
                this.currentList.add(null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        outlets = ViewPagerFragmentBinding.inflate(inflater, container, false);
        View view = outlets.getRoot();

        viewPager2 = outlets.viewpager;
        // The adapter receives currentList; later changes to single slots reach it through
        // updateThread.
        adapter = new ThreadViewPagerAdapter(getChildFragmentManager(), getLifecycle(), this.currentList);

        viewPager2.setAdapter(adapter);
        // Position 2 is slot 1, the middle slot where currentThread sits; without animation, no
        // scroll is shown on open.
        viewPager2.setCurrentItem(2, false);

        pageChangeCallback();

        // Clears the thread that an earlier showNextThread set to ignore; dataSource may be null
        // at this point, so it is checked.
        if (CanaryCoreGlobalActionsManager.kActions().dataSource != null)
            CanaryCoreGlobalActionsManager.kActions().dataSource.clearIgnoreThread();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped together with the view it was built for.
        adapter = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the tid is saved; with no current thread, nothing is written and onCreate leaves
        // the list as created.
        if (this.currentThread != null)
            outState.putLong(kCurrentThreadId, this.currentThread.tid);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This must run first, because it adds the menu items whose ids (action types) the lookups
        // and click switch below rely on.
        this.prepareActionsMenu();

        // Item 2 is the delete action; for active type 6, its title changes to match the removal
        // path in didPressDeleteButton.
        if (this.currentThread != null && this.currentThread.activeType() == 6) {
            final MenuItem it = outlets.viewpagertoolbar.getMenu().findItem(2);
            if (it != null)
                it.setTitle(CCLocalizationManager.STR(R.string.Delete_Forever));
        }

        // Opening the screen marks the first thread as seen when auto-mark is on and SEEN is not
        // yet set; updateThreads does the same for each later page.
        if (CanaryCoreActiveManager.kCore().canAutoMarkAsRead) {
            if (this.currentThread != null) {
                final Flags flags = this.currentThread.flags();
                if (!flags.contains(Flags.Flag.SEEN)) {
                    final Flags posFlags = new Flags(Flags.Flag.SEEN);
                    final CCThread mentionThread = this.currentThread;
                    if (mentionThread != null)
                        mentionThread.addFlag(posFlags);
                }
            }
        }

        // Item ids are action types, so each case maps one type to its handler, each on
        // currentThread; any other id, including the sub-menu holder 0, returns false, leaving the
        // click unhandled.
        outlets.viewpagertoolbar.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case 1: didPressArchiveButton(this.currentThread); break;
                case 2: didPressDeleteButton(this.currentThread); break;
                case 3: didPressMoveToButton(this.currentThread); break;
                case 4: didPressPinnedButton(this.currentThread); break;
                case 5: didPressStarButton(this.currentThread); break;
                case 6: didPressUnsubscribeButton(this.currentThread); break;
                case 7: didPressSnoozeButton(this.currentThread); break;
                case 8: didPressThreadReplyButton(this.currentThread); break;
                case 9: didPressJunkButton(this.currentThread); break;
                default: return false;
            }
            return true;
        });
    }

    public void pageChangeCallback() {
        // Keeps two pages on each side created, so neighbouring pages are built before a swipe
        // reaches them.
        viewPager2.setOffscreenPageLimit(2);
        // Stamps the first thread's open time; later threads are stamped in updateThreads.
        setThreadLastOpenTime();

       viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Positions 0 and 4 are edge pages: when a swipe settles on 4, the pager jumps
                // without animation to 1, and from 0 to 3, so swiping can go on in both directions
                // over the three slots.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    if (viewPager2.getCurrentItem() == 4) {
                        viewPager2.setCurrentItem(1, false);
                    } else if (viewPager2.getCurrentItem() == 0) {
                        viewPager2.setCurrentItem(3, false);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                if (viewPager2.getCurrentItem() == 3) {
                    updateThreads(2);
                    checkIfThreadIsNull(CCNullSafety.getList(currentList, 2));
                } else if (viewPager2.getCurrentItem() == 1) {
                    updateThreads(0);
                    checkIfThreadIsNull(CCNullSafety.getList(currentList, 0));
                } else if (viewPager2.getCurrentItem() == 2) {
                    updateThreads(1);
                    checkIfThreadIsNull(CCNullSafety.getList(currentList, 1));
                }
            }
       });

        setSwipeSensitivity(4);
    }

    public void prepareActionsMenu() {
        outlets.viewpagertoolbar.setNavigationIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), R.drawable.ic_arrow_back_white_24dp));
        outlets.viewpagertoolbar.setNavigationOnClickListener(ab -> getActivity().onBackPressed());

        final Menu men = outlets.viewpagertoolbar.getMenu();
        // Item 0 is an always-visible overflow holder with the more icon; actions that are not
        // active are placed under it.
        final SubMenu subMenu = men.addSubMenu(0, 0, Menu.CATEGORY_CONTAINER, "");
        subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu.setIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), R.drawable.ic_more_vert_white_24dp));

        final int color = CanaryCoreThemeManager.kTheme().getColor(getContext(), R.color.textColor);
        final ArrayList<CCThreadAction> activeActions = CanaryCoreThreadActionsManager.kThreadActions().actions();

        for (final CCThreadAction act: activeActions) {
            // Type 10 is not added as a toolbar item, and since it is in activeActions, the
            // sub-menu loop below skips it too.
            if (act.type == 10)
                continue;

            // Uses group 1 with the id equal to the action type, so the click switch and the
            // findItem calls in updatePinnedState find the item by type.
            final MenuItem it = men.add(1, act.type, 0, act.title);
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (act.image != null)
                it.setIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), CCResourceManagerAndroid.getDrawableIDFromKey(act.image)));
        }

        for (final CCThreadAction act: CanaryCoreThreadActionsManager.kThreadActions().allActions()) {
            // Actions already placed on the toolbar are left out of the sub-menu.
            if (activeActions.contains(act))
                continue;

            // Sub-menu items are ordered by type, and their titles are tinted with the theme's
            // text colour through a span covering the whole title.
            final MenuItem it = subMenu.add(0, act.type, act.type, act.title);
            final SpannableString spannableString = new SpannableString(act.title);
            spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), 0);
            it.setTitle(spannableString);
            if (act.image != null)
                it.setIcon(CCResourceManagerAndroid.getDrawableForIDWithTheme(getContext(), CCResourceManagerAndroid.getDrawableIDFromKey(act.image)));
        }

        // The toolbar is themed once all items are added; then the icons are set to the current
        // thread's pin, snooze and star state.
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(getContext(), outlets.viewpagertoolbar);
        updatePinnedState(this.currentThread);
    }

    /**
     * Marks only the curr slot's thread as active and clears the other two; null slots are
     * skipped.
     */
    public void setActiveThread(int prev, int curr, int next) {
        if (CCNullSafety.getList(currentList, prev) != null)
            CCNullSafety.getList(currentList, prev).isActiveThread = false;
        if (CCNullSafety.getList(currentList, curr) != null)
            CCNullSafety.getList(currentList, curr).isActiveThread = true;
        if (CCNullSafety.getList(currentList, next) != null)
            CCNullSafety.getList(currentList, next).isActiveThread = false;
    }

    /**
     * Stamps the open time in milliseconds, then passes the thread to indexThread; with no current
     * thread, nothing changes.
     */
    public void setThreadLastOpenTime() {
        if (this.currentThread != null) {
            this.currentThread.lastOpenTime = System.currentTimeMillis();
            CCRealm.kRealm().indexThread(this.currentThread);
        }
    }

    public void showNextThread(CCThread t) {
        // Preference value 0 moves forward one page, any other value below 2 moves back one page,
        // and 2 or more closes the screen.
        final int kInbox = 0;
        final int kSelectThreadAbove = 2;

        final int ss = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_SELECT_NEW_THREAD_ON_MOVE);

        // Set before moving, because the move leads to onPageSelected and updateThreads, whose
        // neighbour lookups then run with t already marked; onCreateView clears it again.
        CanaryCoreGlobalActionsManager.kActions().dataSource.setThreadToIgnore(t);

        // Example: with ss 0 on position 2, the pager scrolls to 3 and selects slot 2; with ss 1,
        // it scrolls to 1 and selects slot 0.
        if (ss < kSelectThreadAbove)
            viewPager2.setCurrentItem(viewPager2.getCurrentItem() + (ss == kInbox ? 1 : -1));
        else
            getActivity().onBackPressed();

        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    public void updatePinnedState(final CCThread t) {
        // Expects items 4 (pin), 7 (snooze) and 5 (star) to exist, as prepareActionsMenu adds
        // them, and Menu.findItem also searches the sub-menu. A null thread shows all three in
        // their off state.
        final Menu mainMenu = this.outlets.viewpagertoolbar.getMenu();

        final MenuItem pinItem = mainMenu.findItem(4);
        final MenuItem snoozeItem = mainMenu.findItem(7);
        final MenuItem starItem = mainMenu.findItem(5);
        // One highlight colour is used for every on state.
        final int color = Color.parseColor("#FFA500");

        if (t != null && t.isPinned()) {
            // Pin and star swap between filled and outline drawables; the snooze icon keeps its
            // drawable and only changes tint.
            pinItem.setIcon(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_push_pin_24));
            DrawableCompat.setTint(pinItem.getIcon(), color);
        } else {
            pinItem.setIcon(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.outline_push_pin_24));
            CanaryCoreThemeManager.kTheme().applyThemeForDrawable(getContext(), pinItem.getIcon());
        }

        // Snoozed means the wake time is still later than the snooze manager's current time.
        if (t != null && t.wakeTime() > CanaryCoreSnoozeManager.kCurrTime()) {
            DrawableCompat.setTint(snoozeItem.getIcon(), color);
        } else {
            CanaryCoreThemeManager.kTheme().applyThemeForDrawable(getContext(), snoozeItem.getIcon());
        }

        if (t != null && t.starred()) {
            starItem.setIcon(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_star_24));
            DrawableCompat.setTint(starItem.getIcon(), color);
        } else {
            starItem.setIcon(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_star_border_24));
            CanaryCoreThemeManager.kTheme().applyThemeForDrawable(getContext(), starItem.getIcon());
        }
    }

    public void updateThreads(int curr) {
        // Ring neighbours of curr: curr 0 gives next 1 and prev 2, curr 1 gives 2 and 0, and curr
        // 2 gives 0 and 1. Adding 2 mod 3 steps back one slot without going negative.
        final int nextIndex = (curr + 1) % 3;
        final int prevIndex = (curr + 2) % 3;

        // An empty or missing list has no slots, so nothing is updated.
        if (currentList == null) return;
        if (currentList.size() <= 0) return;

        setActiveThread(prevIndex, curr, nextIndex);

        // Both other slots are refilled from the thread now in curr, using argument 1 for the
        // previous slot and 3 for the next, and the adapter receives them at position index + 1.
        currentList.set(prevIndex, CanaryCoreGlobalActionsManager.kActions().dataSource.nextThreadToDisplayAfterThread(CCNullSafety.getList(currentList, curr), 1));
        currentList.set(nextIndex, CanaryCoreGlobalActionsManager.kActions().dataSource.nextThreadToDisplayAfterThread(CCNullSafety.getList(currentList, curr), 3));
        adapter.updateThread(prevIndex + 1, CCNullSafety.getList(currentList, prevIndex));
        adapter.updateThread(nextIndex + 1, CCNullSafety.getList(currentList, nextIndex));

        // From here on, currentThread follows the selected page, so the toolbar acts on this
        // thread.
        currentThread = CCNullSafety.getList(currentList, curr);

        // Marks the newly shown thread as seen if auto-mark is on and it is still unread.
        if (CanaryCoreActiveManager.kCore().canAutoMarkAsRead) {
            if (currentThread != null) {
                final Flags flags = currentThread.flags();
                if (!flags.contains(Flags.Flag.SEEN)) {
                    final Flags posFlags = new Flags (Flags.Flag.SEEN);
                    if (currentThread != null)
                        currentThread.addFlag(posFlags);
                }
            }
        }

        // A root header with a read-receipt URL triggers a GET to it on each update that shows the
        // thread; errors are logged and otherwise ignored.
        if (currentThread != null && currentThread.rootHeader != null && currentThread.rootHeader.readReceiptUrl != null) {
            final CCHeader header = currentThread.rootHeader;

            CanaryCoreNetworkManager.kNetwork().get(header.readReceiptUrl, (err, res) -> {
                if (err != null) {
                    CCLog.d("[ViewPager]", err.getMessage());
                    return;
                }

                CCLog.d("[ViewPager]", header.session + "mail read");
            }, new HashMap<>());
        }

        // Stamps the open time and repaints the toolbar icons for the thread now shown.
        setThreadLastOpenTime();
        updatePinnedState(currentThread);
    }

}
