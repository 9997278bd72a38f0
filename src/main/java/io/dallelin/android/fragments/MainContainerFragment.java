/*
 * Hosts the main screen, where a bottom navigation bar switches one frame between the mail list,
 * search, dashboard and copilot dashboard child fragments. A tab's first visit goes through
 * showFragment, which adds the fragment. Later visits go through showExistingFragment, which hides
 * the other cached tags and shows the target. Both commit on the activity's fragment manager with
 * a back-stack entry. Three notification observers, registered in onCreateView and removed in
 * onDestroy, let other code return to the inbox, request bulk or pin actions, or swap the
 * dashboard icon. Bulk and pin requests are kept in static flags and carried out in
 * onResumeFragment.
 */
package io.dallelin.android.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentMainContainerBinding;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import managers.CCFeatureType;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCorePinnedThreadsManager;

import objects.CCFolderObject;
import objects.CCNullSafety;
import objects.CCThread;

public class MainContainerFragment extends CCFragment {

    public FragmentMainContainerBinding outlets;
    private MailListFragment mailListFragment;
    private SearchFragment searchFragment;
    private DashboardFragment dashBoardFragment;
    private CopilotDashBoardFragment copilotDashBoardFragment;
    private Observer observer, observerMailList, observerForMenu;
    /**
     * Static, so every instance shares these flags. The observers set them, and onResumeFragment
     * consumes and clears them.
     */
    private static boolean isBulk, isPin;
    private static boolean isReset;
    /**
     * Debounce window for the compose button, in milliseconds of SystemClock.elapsedRealtime.
     */
    private long defaultInterval = 2000;
    /**
     * Time of the last accepted compose tap. Starting at 0 lets the first tap pass once the device
     * has been up longer than the window.
     */
    private long lastTimeClicked = 0;

    /**
     * These tags equal the simple class names used as tags when the children are added, which is
     * how showExistingFragment finds them. A child whose tag is not listed here is never hidden.
     */
    private ArrayList<String> cacheTags = CCNullSafety.newList(new String[]{"MailListFragment", "CopilotDashBoardFragment", "SearchFragment", "DashboardFragment"});

    /**
     * Replaces whatever sits in the frame with the mail list, records a back-stack entry and makes
     * it the primary navigation fragment. setFragmentIfNeeded calls this when nothing is primary.
     */
    private void replaceFragment() {
        // Create and replace the fragment
        if (mailListFragment == null) mailListFragment = new MailListFragment();

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mainNewFrameLayout, mailListFragment, mailListFragment.getClass().getSimpleName())
                .addToBackStack(mailListFragment.getClass().getSimpleName())
                .setPrimaryNavigationFragment(mailListFragment)
                .commit();
    }

    /**
     * Builds a single transaction, so the hides and the show take effect together. For example,
     * with tag "SearchFragment" while the mail list and dashboard are added, both are hidden and
     * the search fragment is shown, or added if the manager has no fragment with that tag.
     */
    private void showExistingFragment(String tag, Fragment fragment){
        // Hide the other cached fragments and show or add the requested one
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        for (String cacheTag : cacheTags) {
            Fragment fragmentToHide = getActivity().getSupportFragmentManager().findFragmentByTag(cacheTag);
            if (fragmentToHide != null && !tag.equals(cacheTag)) ft.hide(fragmentToHide);
        }

        Fragment existingFragment = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if(existingFragment == null){
            ft.add(R.id.mainNewFrameLayout, fragment, fragment.getClass().getSimpleName());
        }else {
            ft.show(existingFragment);
        }

        // The entry is unnamed, so going back reverses this hide/show step.
        ft.addToBackStack(null);
        ft.setPrimaryNavigationFragment(existingFragment);
        ft.commit();
    }

    /**
     * Adds on top of the current children without hiding them. The simple class name is the tag,
     * so later findFragmentByTag lookups and cacheTags match it.
     */
    private void showFragment(androidx.fragment.app.Fragment fragment){
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.mainNewFrameLayout, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .setPrimaryNavigationFragment(fragment)
                .commit();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Seeds the mail list only on a fresh creation. When state is being restored the bundle is
     * non-null and nothing is added here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if the savedInstanceState bundle is null
        if (savedInstanceState == null) {
            if (mailListFragment == null) {
                mailListFragment = new MailListFragment();
                showFragment(mailListFragment);
            } else {
                showExistingFragment(mailListFragment.getClass().getSimpleName(), mailListFragment);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentMainContainerBinding.inflate(inflater, container, false);

        // Set visibility of toolbar based on keyboard visibility
        View root = outlets.getRoot();
        // Runs on every layout pass and measures how much of the root view the visible window
        // frame leaves uncovered at the bottom. For example, with a 2000 px root and rect.bottom
        // at 1200 the gap is 800 px, which is more than 300 px (15%), so the nav bar is hidden and
        // the frame's bottom margin drops. A 100 px gap instead shows the bar and reserves
        // bottom_nav_height below the frame.
        root.getViewTreeObserver().addOnGlobalLayoutListener(()-> {
            Rect rect = new Rect();
            root.getWindowVisibleDisplayFrame(rect);
            int root_height = root.getRootView().getHeight();
            int button_height = root_height - rect.bottom;

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) outlets.mainNewFrameLayout.getLayoutParams();
            if (button_height > root_height*0.15) { // if more than 15% of the screen, its probably a keyboard...
                params.setMargins(0, 0, 0, CCResourceManagerAndroid.marginInPx(0));
                outlets.bottomNavToolbar.setVisibility(View.GONE);
            } else {
                outlets.bottomNavToolbar.setVisibility(View.VISIBLE);
                params.setMargins(0, 0, 0, root.getResources().getDimensionPixelSize(R.dimen.bottom_nav_height));
            }
        });

        // A "destroy" payload drops the copilot reference so the next dashboard tap builds a new
        // one. A "reset" payload only sets flags for the next onResumeFragment and returns. Every
        // payload except "reset" ends by selecting the inbox item, which runs the item-selected
        // listener below.
        observer = (observable, o) -> {

            if (o instanceof String && o.equals("destroy")) {

                copilotDashBoardFragment = null;
            } else if (o instanceof String && o.equals("reset")) {

                isBulk = true;
                isReset = true;
                return;
            }
            outlets.bottomNavToolbar.setSelectedItemId(R.id.inbox);
        };

        // "bulk" and "pin" only record a request for onResumeFragment. Any other payload restores
        // the mail list at once if nothing is primary.
        observerMailList = (observable, o) -> {
            if (o instanceof String && o.equals("bulk")) {
                isBulk = true;
                return;
            } else if (o instanceof String && o.equals("pin")) {
                isPin = true;
                return;
            }

            setFragmentIfNeeded();
        };

        // Only a Boolean payload is acted on. It picks the icon of the second menu item (index 1).
        observerForMenu = (observable, b) -> {
            boolean shouldShowDot = false;
            if(b instanceof Boolean) {
                shouldShowDot = (boolean) b;
                if (shouldShowDot) {
                    outlets.bottomNavToolbar.getMenu().getItem(1).setIcon(R.drawable.ai_nav);
                } else {
                    outlets.bottomNavToolbar.getMenu().getItem(1).setIcon(R.drawable.outline_dashboard_24);
                }
            }
        };

        // With the copilot preference off, the second item starts with the plain dashboard icon.
        if(!CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_CHATBOT)){
            outlets.bottomNavToolbar.getMenu().getItem(1).setIcon(R.drawable.outline_dashboard_24);
        }

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationMainContainerDefault,observer);
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationMainContainerMailList,observerMailList);
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationMainContainerNavbar,observerForMenu);

        return outlets.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationMainContainerDefault,observer);
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationMainContainerMailList,observerMailList);
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationMainContainerNavbar,observerForMenu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the mail list on resume if no child is the primary navigation fragment.
        setFragmentIfNeeded();
    }

    @Override
    public void onResumeFragment() {
        super.onResumeFragment();

        // Bulk takes precedence. A pending pin stays set until a resume where isBulk is false.
        if(isBulk){
            setFragmentIfNeeded();
            // A plain bulk request activates outline object type 1, refreshes it and toggles the
            // auto-cleaner. After a reset the only action is clearing isReset. In both cases
            // isBulk is cleared.
            if(!isReset) {
                CanaryCoreActiveManager.kCore().setActiveFolderObject(CanaryCoreActiveManager.kCore().outlineObjectForType(1));
                CanaryCoreActiveManager.kCore().withActiveFolder(CCFolderObject::refresh);

                CanaryCoreActiveManager.kCore().setIsAutoCleanerEnabled(!CanaryCoreActiveManager.kCore().isAutoCleanerEnabled() , true);
            } else {
                isReset = false;
            }
            isBulk = false;
        } else if (isPin) {
            setFragmentIfNeeded();

            // If the feature is locked, the premium pane is shown instead, and isPin is still
            // cleared.
            if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePinEmails)) {
                // With several accounts, outline object type 1 is used. With a single account,
                // that account's inbox is used.
                if (CanaryCoreAccountsManager.kAccounts().allAccounts.size() > 1) {
                    CanaryCoreActiveManager.kCore().setActiveFolderObject(CanaryCoreActiveManager.kCore().outlineObjectForType(1));
                } else {
                    CanaryCoreActiveManager.kCore().setActiveFolderObject(CanaryCoreAccountsManager.kAccounts().allAccounts.get(0).inbox());
                }
                CanaryCoreActiveManager.kCore().withActiveFolder(CCFolderObject::refresh);

                // The lambda cannot assign a local variable, so the first header is carried out
                // through this reference.
                AtomicReference<CCThread> thread = new AtomicReference<>();
                CanaryCoreActiveManager.kCore().withActiveFolder(folder -> {
                    folder.refresh();
                    thread.set((CCThread) CCNullSafety.safeFirstObject(folder.headers()));
                });

                // If the active folder has no headers, nothing is pinned.
                if (thread.get() != null) {
                    CanaryCorePinnedThreadsManager.kPinned().pinThread(thread.get());
                }
            } else {
                CanaryCorePanesManager.kPanes().showPremiumPane();
            }
            isPin = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // UI Widgets
        BottomNavigationView bottomNavigationView = outlets.bottomNavToolbar;
        // Returning true marks the tapped item as selected. Returning false leaves the previous
        // item selected.
        bottomNavigationView.setOnItemSelectedListener(item -> {

            int itemId = item.getItemId();

            // Search uses pan mode, while the copilot dashboard below uses resize mode.
            if (itemId == R.id.app_bar_search) {
                // Set the soft input mode to adjust pan
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                // Create and replace the fragment
                if (searchFragment == null) searchFragment = new SearchFragment();

                Fragment existingSearch = getActivity().getSupportFragmentManager().findFragmentByTag(searchFragment.getClass().getSimpleName());
                if (existingSearch == null) {
                    showFragment(searchFragment);
                } else {
                    showExistingFragment(searchFragment.getClass().getSimpleName(),searchFragment);
                }

                return true;
            } else if (itemId == R.id.app_bar_dashboard) {
                // Set the soft input mode to adjust resize
                if(CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_COPILOT_CHATBOT)){
                    // Tapping the dashboard while copilot is locked shows the premium pane, and
                    // returning false keeps the current tab.
                    if(!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeCopilot)){
                        CanaryCorePanesManager.kPanes().showPremiumPane();
                        return false;
                    } else getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    // A new copilot fragment is added. If one is held but the manager no longer
                    // has its tag (for example after a "destroy" path elsewhere), it is added
                    // again. Otherwise it is shown.
                    if (copilotDashBoardFragment == null) {
                        copilotDashBoardFragment = new CopilotDashBoardFragment();
                        showFragment(copilotDashBoardFragment);
                    } else {
                        Fragment existingDashboard = getActivity().getSupportFragmentManager().findFragmentByTag(copilotDashBoardFragment.getClass().getSimpleName());
                        if (existingDashboard == null) {
                            showFragment(copilotDashBoardFragment);
                        } else {
                            showExistingFragment(copilotDashBoardFragment.getClass().getSimpleName(),copilotDashBoardFragment);
                        }
                    }
                } else if (dashBoardFragment == null) {
                    dashBoardFragment = new DashboardFragment(true);
                    showFragment(dashBoardFragment);
                } else {
                    Fragment existingDashboard = getActivity().getSupportFragmentManager().findFragmentByTag(dashBoardFragment.getClass().getSimpleName());
                    if (existingDashboard == null) {
                        showFragment(dashBoardFragment);
                    } else {
                        showExistingFragment(dashBoardFragment.getClass().getSimpleName(),dashBoardFragment);
                    }
                }
                return true;
            } else if (itemId == R.id.floatingActionButton) {
                // Taps inside the window are ignored. For example, a tap at 10500 ms after one
                // accepted at 9000 ms gives 1500 < 2000 and is dropped.
                if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval){
                    return false;
                }
                lastTimeClicked = SystemClock.elapsedRealtime();
                // This branch falls through to return false, so the compose item never becomes the
                // selected tab.
                CanaryCorePanesManager.kPanes().showComposePaneForSender();
            } else if (itemId == R.id.inbox) {
                if (mailListFragment == null) mailListFragment = new MailListFragment();

                Fragment existingInbox = getActivity().getSupportFragmentManager().findFragmentByTag(mailListFragment.getClass().getSimpleName());
                if (existingInbox == null) {
                    showFragment(mailListFragment);
                } else {
                    showExistingFragment(mailListFragment.getClass().getSimpleName(), mailListFragment);
                }
                // After showing the inbox, the active folder is synced locally.
                CanaryCoreActiveManager.kCore().activeFolderLocalSync();

                return true;
            }
            return false;
        });

        // Reselecting the current tab acts within it instead of navigating: inbox scrolls to the
        // top, search focuses its field.
        bottomNavigationView.setOnNavigationItemReselectedListener(item -> {
            if(item.getItemId() == R.id.inbox) {
                if(mailListFragment != null)
                    mailListFragment.scrollToTop();
            } else if(item.getItemId() == R.id.app_bar_search) {
                if(searchFragment != null)
                    searchFragment.focusOnSearch();
            }
        });

        CanaryCorePanesManager.kPanes().implementSystemBarInsetsAsPadding(outlets.bottomNavToolbar);
    }

    /**
     * Falls back to the inbox when no child is primary. Selecting the inbox item also runs the
     * item-selected listener before replaceFragment swaps the frame.
     */
    public void setFragmentIfNeeded() {
        if (getActivity().getSupportFragmentManager().getPrimaryNavigationFragment() == null){
            outlets.bottomNavToolbar.setSelectedItemId(R.id.inbox);
            replaceFragment();
        }
    }
}
