/*
 * This activity hosts the mail screen: a navigation drawer holding a folder list that is fed by a
 * FolderListViewModel, a main fragment container, and toolbars. On create and on each resume it
 * reads the app intent kept by the panes manager. It first routes notification extras through
 * handleNotificationIntents, then share, view and link intents through checkLaunchActions; these
 * open threads, compose panes or PGP import alerts. Folders are reordered by dragging through an
 * ItemTouchHelper, which toggles the view model's isDragging flag and refreshes the list when a
 * drag ends. A fragment-state observer is added in onCreate and removed in onDestroy; it keeps the
 * drawer lock and the first-run tooltips in step with the top fragment.
 */
package io.dallelin.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import async.DelayedExecutor;
import async.Executor;
import async.ParallelExecutor;

import caches.CanaryCoreThreadCache;

import classes.CCOutlineNode;

import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.navigation.NavigationView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.FolderListAdapter;
import io.dallelin.android.databinding.ActivityMailscreenBinding;
import io.dallelin.android.fragments.CopilotDashBoardFragment;
import io.dallelin.android.fragments.DashboardFragment;
import io.dallelin.android.fragments.MailListFragment;
import io.dallelin.android.fragments.MainContainerFragment;
import io.dallelin.android.fragments.SearchFragment;
import io.dallelin.android.models.FolderListViewModel;
import io.dallelin.android.models.blocks.CCFolderListUpdateBlock;
import io.dallelin.android.objects.CCActivity;
import io.dallelin.android.views.CCBuyNowView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreDrawingManager;
import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreIndexManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreRemoteConfigManager;
import managers.CanaryCoreStartupManager;
import managers.CanaryCoreThemeManager;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.pgp.CanaryCorePGPManager;
import managers.pgp.objects.CCPGPKeyRing;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCComposeData;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import shared.CCLocalizationManager;
import shared.CCLog;

public class MailListActivity extends CCActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * View binding inflated in onCreate; every view this activity touches is reached through it.
     */
    ActivityMailscreenBinding outlets;
    /**
     * Held in a field so the same instance passed to addObserver in onCreate can be passed to
     * removeObserver in onDestroy.
     */
    private Observer drawerObserver;
    private RecyclerView folderList;
    private FolderListViewModel folderListViewModel;
    private FolderListAdapter folderListAdapter;
    /**
     * Assigned in onCreate, so the drawer methods below need onCreate to have run first.
     */
    private DrawerLayout mNavDrawer;
    /**
     * Stays null until setupDrawer is called with a toolbar; nothing in onCreate creates it.
     */
    ActionBarDrawerToggle drawerToggle;
    private CCBuyNowView buyNowView;
    /**
     * Copied from the launching intent's "isModal" extra in onCreate, defaulting to false.
     */
    public boolean isModal;
    /**
     * Guards tapTargetSequence: set when a sequence is started here and cleared when one is
     * cancelled, so a second sequence is not started on top of a running one.
     */
    public boolean isTooltipRunning;
    public TapTargetSequence tapTargetSequence;

    /**
     * Despite its name, a true result makes refreshDrawerLock unlock the drawer. It is true only
     * when the top fragment is a MailListFragment that is not in editing mode; any other fragment,
     * or none (instanceof is false for null), gives false and so locks the drawer closed.
     */
    public boolean canLockDrawer() {
        Fragment fragment = topVisibleFragment();
        if (fragment instanceof MailListFragment) {
            return !((MailListFragment) fragment).isEditing;
        } else {
            return false;
        }
    }

    /**
     * Asks the panes manager for its current activity, which need not be this instance, and allows
     * a snackbar only when that activity's top fragment is a mail list.
     */
    public boolean canShowSnackbar() {
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() != null) {
            return CanaryCorePanesManager.kPanes().getCurrentActivity().topVisibleFragment() instanceof MailListFragment;
        } else {
            return false;
        }
    }

    public void changeDeleteToDeleteForeverForTrash(boolean deleteForever) {
        CanaryCorePanesManager.kPanes().withMailListFragment(plf -> plf.changeDeleteToDeleteForeverForTrash(deleteForever));
    }

    /**
     * Handles the intent stored in the panes manager, and the first matching branch wins. Data
     * URIs are checked before actions, and the rfc822 and text/plain SEND types are checked before
     * the generic typed SEND branch, so those two types never reach attachment handling. After any
     * non-null intent, the enterprise flags are updated and the stored intent is reset, so later
     * calls such as the one in onResume do not replay it.
     */
    public void checkLaunchActions() {
        Intent intent = CanaryCorePanesManager.kPanes().getAppIntent();

        // No stored intent, for example after an earlier reset; returning here also skips the
        // enterprise calls and the reset at the end.
        if (intent == null) return;

        String action = intent.getAction();
        String type = intent.getType();

        if (intent.getData() != null && intent.getData().toString().startsWith("mailto")) {
            CanaryCorePanesManager.kPanes().showComposePaneForMailToUrl(intent.getData());
        } else if (intent.getData() != null && intent.getData().toString().startsWith("canary")) {
            parseLink(intent.getData());
        } else if (CCNullSafety.nullSafeEquals(Intent.ACTION_SEND, intent.getAction()) && CCNullSafety.nullSafeEquals(intent.getType(), "message/rfc822")) {
            CanaryCorePanesManager.kPanes().showComposePaneForIntentAction(intent);
        } else if (CCNullSafety.nullSafeEquals(Intent.ACTION_SEND, intent.getAction()) && CCNullSafety.nullSafeEquals(intent.getType(), "text/plain")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String text = bundle.getString(Intent.EXTRA_TEXT);
                String subject = bundle.getString(Intent.EXTRA_SUBJECT);

                // The body text is required to open compose; the subject may be null and is passed
                // through as is.
                if (text != null) {
                    CCComposeData data = new CCComposeData();
                    data.body = text;
                    data.subject = subject;

                    CanaryCorePanesManager.kPanes().showComposePaneForDataObject(data);
                }
            }
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Uri uri = bundle.getParcelable(Intent.EXTRA_STREAM);
                if (uri != null) {
                    CanaryCorePanesManager.kPanes().showComposePaneForAttachment(uri);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The bundle check only confirms that extras exist; the URI list itself is read
                // from the intent.
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    CanaryCorePanesManager.kPanes().showComposePaneForAttachment(uris);
                }
            }
        } else if (Intent.ACTION_VIEW.equals(action) && CCNullSafety.nullSafeEquals(intent.getType(), "message/open")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String targetThreadIdString = intent.getStringExtra("io.dallelin.android.widget.action.EXTRA_ITEM");
                if (targetThreadIdString != null) {
                    long targetThreadId = CCNullSafety.nullSafeLong(targetThreadIdString, 0L);
                    CanaryCoreActiveManager.kCore().setActiveThread(targetThreadId);
                }
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            String dataString = intent.getDataString();
            if (dataString != null && dataString.endsWith(".asc")) {
                Uri uri = Uri.parse(dataString);
                try {
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    // The whole file is read into memory before it is parsed into key rings.
                    byte[] fileData = IOUtils.toByteArray(inputStream);

                    ArrayList<CCPGPKeyRing> importedKeys = CanaryCorePGPManager.kPGP().keysFromData(fileData);

                    // Keys are offered for import only when PGP is set up. Otherwise a state alert
                    // is shown, and an empty result from parsing shows a corrupt-file alert.
                    if (!CanaryCorePGPManager.kPGP().isPGPNotSetup()) {
                        if (importedKeys.isEmpty()) {
                            CanaryCorePanesManager.kPanes().showPGPFileCorruptAlert();
                        } else {
                            CanaryCorePanesManager.kPanes().importKeyAlert(importedKeys);
                        }
                    } else {
                        CanaryCorePanesManager.kPanes().showPGPStateNotManualAlert();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // These run for every non-null intent, whichever branch matched, including none.
        CanaryCoreEnterpriseManager.kEnterprise().setMailPaneLoaded(true);
        CanaryCoreEnterpriseManager.kEnterprise().validatePGPKeyIfNeeded();

        CanaryCorePanesManager.kPanes().resetAppIntent();
    }

    @Override
    public int getRootViewId() {
        return R.id.mainFrameLayout;
    }

    /**
     * Routes notification taps from the extras of the stored app intent. Branches are tried in
     * order: snooze action, read-receipt type with an md5, invite accepted, fetch action, then a
     * default that expects messageID, session and uid. The stored intent is reset at the end only
     * for four action values; other intents are left for checkLaunchActions, which resets them.
     */
    public void handleNotificationIntents() {
        Intent intent = CanaryCorePanesManager.kPanes().getAppIntent();
        Bundle bundle = (intent != null) ? intent.getExtras() : null;

        if (bundle == null) return;

        String md5Snooze = bundle.getString("md5");
        String action = bundle.getString("action");
        JSONObject payload = CCNullSafety.newJSONObject(bundle.getString("userInfo"));

        // The thread is looked up inside the delayed task, so the cache is read 2000 ms later
        // rather than now; a missing Thread_ID extra gives 0.
        if (action != null && action.equals("on_tap_snooze")) {

            long threadId = bundle.getLong("Thread_ID", 0);
            DelayedExecutor.getInstance().executeDelayed(() -> {
                CCThread thread = CanaryCoreThreadCache.kThreads().threadForTid(threadId);
                if (thread != null) {
                    CanaryCoreActiveManager.kCore().setActiveThread(thread);
                }
            }, 2000, TimeUnit.MILLISECONDS);
        } else if (md5Snooze != null && Objects.equals(bundle.getString("type"), "Read_Receipt")) {
            String rid = CanaryCoreRelationsManager.kRelations().hashForMd5(md5Snooze);
            String mid = CanaryCoreRelationsManager.kRelations().midForHash(rid);
            String[] parts = mid != null ? mid.split("_") : null;
            String session = parts != null ? parts[parts.length - 1] : null;
            String midHash = CanaryCoreRelationsManager.MID_HASH(mid);
            CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(midHash);

            if (thread != null) {
                thread.setActiveType(1);
                CanaryCoreActiveManager.kCore().setActiveThread(thread);
            } else {
                CCSession sthSession = (session != null) ? CanaryCoreAccountsManager.kAccounts().accountForUsername(session) : null;
                CanaryCoreIndexManager.kIndex().queueOpenActionForSession(sthSession, midHash);
            }
        } else if (Objects.equals(action, "invite_accepted") || CCNullSafety.nullSafeEquals(CCNullSafety.getJSONString(payload, "event"), "invite_accepted")) {
            CanaryCorePanesManager.kPanes().showReferFriendWindow();
        } else if (Objects.equals(action, "on_tap_fetch")) {
            String mid = bundle.getString("mid");
            String session = bundle.getString("session");
            CCLog.d("handleNotifications: ", "on_tap_fetch Action");

            // Both mid and session are required. After 1000 ms the thread is activated only if it
            // is cached and not already the active mid, so an open thread is not reopened.
            if (mid != null && session != null) {
                DelayedExecutor.getInstance().executeDelayed(() -> {
                    CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
                    if (thread != null && !CanaryCoreActiveManager.kCore().isActiveMid(mid)) {
                        thread.setActiveType(1);
                        CanaryCoreActiveManager.kCore().setActiveThread(thread);
                    }
                }, 1000, TimeUnit.MILLISECONDS);
            }
        } else {

            String messageId = bundle.getString("messageID");
            String session = bundle.getString("session");
            String threadId = bundle.getString("uid");

            if (messageId != null && session != null && threadId != null) {
                String mid = messageId + "_" + session;
                CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(CanaryCoreRelationsManager.MID_HASH(mid));
                if (thread != null) {
                    thread.setActiveType(1);

                    // The session is replaced by the thread's own session, so the inbox made
                    // active is that of the account owning the thread; it is set before the thread
                    // itself.
                    session = thread.session;
                    CCSession sthSession = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);

                    if (sthSession != null) {
                        CanaryCoreActiveManager.kCore().setActiveFolderObject(sthSession.inbox());
                    }
                    CanaryCoreActiveManager.kCore().setActiveThread(thread);
                } else {
                    CCSession sthSession = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
                    if (sthSession != null) {
                        long tid;
                        // For Exchange accounts the uid is an external id mapped through
                        // hashForEid. Others parse it as a number, e.g. "1234" gives 1234, and
                        // fall back to the same mapping when it is not numeric.
                        if (sthSession.useExchange) {
                            tid = Long.parseLong(String.valueOf(CanaryCoreRelationsManager.kRelations().hashForEid(threadId)));
                        } else {
                            try {
                                tid = Long.parseLong(threadId);
                            } catch (NumberFormatException e) {
                                tid = Long.parseLong(String.valueOf(CanaryCoreRelationsManager.kRelations().hashForEid(threadId)));
                            }
                        }

                        // A tid of -1 is not queued.
                        if (tid != -1) {
                            CanaryCoreIndexManager.kIndex().queueOpenActionForSession(sthSession, tid);
                        }
                    }
                }
            }
        }

        // Only these action values reset the stored intent here; note that the read-receipt branch
        // above is chosen by the "type" extra, while this test reads "action".
        if (action != null) {
            if (action.equals("on_tap") || action.equals("Read_Receipt") || action.equals("on_tap_fetch") || action.equals("on_tap_snooze")) {
                CanaryCorePanesManager.kPanes().resetAppIntent();
            }
        }
    }

    public boolean isDrawerOpen() {
        return mNavDrawer.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Asks the view model to rebuild the folder list; the result reaches the adapter through the
     * update block installed in onCreate.
     */
    public void needsUpdate() {
        folderListViewModel.refresh(false);
    }

    /**
     * Back handling in order: an open drawer is closed and nothing else happens. For search,
     * copilot or mail-list top fragments, the primary navigation fragment decides. Other fragments
     * pop normally or post main-container notifications.
     */
    @Override
    public void onBackPressed() {
        if (mNavDrawer.isDrawerOpen(GravityCompat.START)) {
            mNavDrawer.closeDrawer(GravityCompat.START);
            return;
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Fragment fragment = CanaryCorePanesManager.kPanes().getTopVisibleFragment();

        if (fragment instanceof SearchFragment || fragment instanceof CopilotDashBoardFragment ||
                fragment instanceof MailListFragment) {
            Fragment currentFragment = getSupportFragmentManager().getPrimaryNavigationFragment();
            if (currentFragment instanceof MailListFragment) {
                // On the mail list, back only exits auto-cleaner or selection mode through the
                // default handling; otherwise the app is minimised instead of the activity
                // finishing.
                if (CanaryCoreActiveManager.kCore().isAutoCleanerEnabled() || CanaryCoreActiveManager.kCore().isSelectionModeOn()) {
                    super.onBackPressed();
                } else {
                    CanaryCorePanesManager.kPanes().minimiseApplication();
                }
                return;
            } else if (currentFragment instanceof SearchFragment) {
                SearchFragment currentSearchFragment = (SearchFragment) currentFragment;
                // A search fragment may consume back by clearing its search; if it does not, the
                // main container is asked to show its default pane.
                if (currentSearchFragment.cleanSearch()) {
                    return;
                }
            }

            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationMainContainerDefault, null);
        } else {

            // With exactly two fragments, the default pop runs and the container is told to show
            // the mail list; a dashboard opened from the bottom bar returns to the default pane
            // without popping.
            if (fragments.size() == 2) {
                super.onBackPressed();
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationMainContainerMailList, null);
            } else if (fragment instanceof DashboardFragment && (((DashboardFragment) fragment).fromBottomNavBar)) {
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationMainContainerDefault, null);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before the rest of setup, and again from onNewIntent.
        CanaryCorePanesManager.kPanes().finishRootActivity();

        Intent intent = getIntent();
        if (intent != null) {
            isModal = intent.getBooleanExtra("isModal", false);
            // The extra is removed and the intent stored again, so later reads of getIntent no
            // longer carry "isModal".
            intent.removeExtra("isModal");
            setIntent(intent);

            // Only intents carrying the allowNotificationIntent extra are handed to the panes
            // manager, which is where handleNotificationIntents and checkLaunchActions read from.
            if (intent.hasExtra("allowNotificationIntent")) {
                CanaryCorePanesManager.kPanes().setAppIntent(getIntent());
            }
        }

        outlets = ActivityMailscreenBinding.inflate(getLayoutInflater());
        setContentView(outlets.getRoot());
        CanaryCoreFirestoreManager.kFirestore().authenticate();

        CanaryCorePanesManager.kPanes().setMailListActivity(this);

        mNavDrawer = outlets.drawerLayout;

        folderListViewModel = new ViewModelProvider(this).get(FolderListViewModel.class);
        // Bridges the view model and the adapter. getList returns an empty list until the adapter
        // exists, and submitList drops lists while it is null; otherwise it posts the submission
        // to the main thread.
        folderListViewModel.setUpdateBlock(new CCFolderListUpdateBlock() {
            @NonNull
            @Override
            public List<CCOutlineNode> getList() {
                return folderListAdapter != null ? folderListAdapter.getCurrentList() : CCNullSafety.newList();
            }

            @Override
            public void submitList(@NonNull List<CCOutlineNode> list) {
                if (folderListAdapter != null) {
                    Executor.executeOnMainThread(() -> folderListAdapter.submitList(list));
                }
            }
        });

        folderListAdapter = new FolderListAdapter(folderListViewModel);
        // Called only after the adapter exists, so the first list submitted through the update
        // block is not dropped.
        needsUpdate();

        // On recreation the fragment manager restores the existing container, so it is added only
        // on a fresh start. commitNow runs synchronously, so the container is attached before the
        // rest of onCreate.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.mainFrameLayout, new MainContainerFragment());
            transaction.commitNow();
        }

        folderList = outlets.menuList;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        folderList.setLayoutManager(linearLayoutManager);
        folderList.setAdapter(folderListAdapter);

        ((SimpleItemAnimator) folderList.getItemAnimator()).setSupportsChangeAnimations(false);

        setupTouchHelper();

        Menu menu = outlets.navToolbar.getMenu();

        // Item ids 0 and 1 are the ones matched in the toolbar click listener below.
        MenuItem settingsItem = menu.add(Menu.NONE, 0, Menu.NONE, CCLocalizationManager.STR(R.string.Preferences));
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        settingsItem.setIcon(R.drawable.ic_settings_black_24dp);

        MenuItem addAccountItem = menu.add(Menu.NONE, 1, Menu.NONE, CCLocalizationManager.STR(R.string.Add_Account));
        addAccountItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addAccountItem.setIcon(R.drawable.round_add_24);

        DrawableCompat.setTint(addAccountItem.getIcon(), Color.WHITE);
        DrawableCompat.setTint(settingsItem.getIcon(), Color.WHITE);

        setSupportActionBar(outlets.toolbar);
        CanaryCorePanesManager.kPanes().initThreadFragment();

        // setSupportActionBar above makes getSupportActionBar non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(this, outlets.navToolbar);

        // Id 0 opens preferences tagged as coming from the drawer and then falls through to return
        // false; id 1 opens the login window and reports the click as handled.
        outlets.navToolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0) {
                Intent settingsIntent = new Intent(MailListActivity.this, PreferencesActivity.class);
                settingsIntent.putExtra("FROM", "DRAWER");
                startActivity(settingsIntent);
            }

            if (item.getItemId() == 1) {
                CanaryCorePanesManager.kPanes().showLoginWindow();
                return true;
            }

            return false;
        });

        // Notification extras are handled before launch actions, since checkLaunchActions resets
        // the stored intent when it finishes.
        handleNotificationIntents();
        checkLaunchActions();
        // Contact loading runs off the main thread and only when the contact manager allows it.
        ParallelExecutor.kAsync().executeAsync(() -> {
            if (CanaryCoreContactManager.kContacts().canLoadContact()) {
                CanaryCoreContactManager.kContacts().loadContact();
            }
        });

        // Notifications may arrive on any thread, so the drawer-lock and tooltip work, which
        // touches views, is posted to the main thread.
        drawerObserver = (o, arg) -> Executor.executeOnMainThread(() -> {
            refreshDrawerLock();
            showTooltipsIfNeeded();
        });
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, drawerObserver);
        buyNowView = new CCBuyNowView(outlets.buyNow, outlets.buyNowTextView);
        outlets.buyNow.setOnClickListener(view -> CanaryCorePanesManager.kPanes().showPremiumPane());
    }

    @Override
    protected void onDestroy() {
        // Removes the observer added in onCreate, so the notification service no longer calls back
        // into a destroyed activity.
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, drawerObserver);
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        item.getItemId();
        return true;
    }

    /**
     * getIntent is not updated here. A new intent is handled only when it carries
     * allowNotificationIntent: it is stored and startup is rerun, and onResume then processes it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.hasExtra("allowNotificationIntent")) {
            CanaryCorePanesManager.kPanes().setAppIntent(intent);
            CanaryCoreStartupManager.kStartup().start(true);
        }

        CanaryCorePanesManager.kPanes().finishRootActivity();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar home/up button follows the same path as the back key, so with the drawer
        // open it only closes the drawer.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the buy-now view receives timer updates only
        // while the activity is in the foreground.
        CanaryCoreDrawingManager.kTimer().unregisterUpdateDelegate(this.buyNowView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats intent handling on every resume to pick up intents stored by onNewIntent. An
        // intent already handled in onCreate was reset there, so the checks here return early.
        handleNotificationIntents();
        checkLaunchActions();
        buyNowView.updateViews(outlets.buyNow, outlets.buyNowTextView);
        CanaryCoreDrawingManager.kTimer().registerUpdateDelegate(this.buyNowView);
    }

    /**
     * Two link kinds. A send_now link carries an md5 in message_id that is mapped to a mid and
     * sent; a missing or empty value does nothing. Any other link may carry a "key" parameter of
     * the form key_email.
     */
    public static void parseLink(Uri uri) {
        if (uri == null) return;

        if (uri.toString().startsWith("canary://send_now")) {
            String md5 = uri.getQueryParameter("message_id");
            if (CCNullSafety.nullOrEmpty(md5)) return;

            String mid = CanaryCoreRelationsManager.kRelations().midForMd5(md5);
            CanaryCorePanesManager.kPanes().sendNowForMid(mid);
            return;
        }

        String secret = null;
        // getQueryParameter throws UnsupportedOperationException for opaque URIs such as
        // "canary:abc"; the exception is recorded asynchronously and the key stays null.
        try {
            secret = uri.getQueryParameter("key");
        } catch (UnsupportedOperationException e) {
            ParallelExecutor.kAsync().executeAsync(() -> CanaryCoreFirebaseManager.kFirebase().recordException(e));
        }

        if (secret != null) {
            String[] result = secret.split("_");
            if (result != null && result.length == 2) {
                String email = result[1];
                String key = result[0];
                ParallelExecutor.kAsync().executeAsync(() -> CanaryCoreEnterpriseManager.kEnterprise().updateWithEmail(key, email));
            }
        }

    }

    /**
     * Compares against the left-edge drawer's mode and writes only on a change; the
     * single-argument setter applies the mode to every edge.
     */
    public void setDrawerLockMode(int lockMode) {
        if (mNavDrawer.getDrawerLockMode(Gravity.LEFT) != lockMode) {
            mNavDrawer.setDrawerLockMode(lockMode);
        }
    }

    /**
     * Builds the hamburger toggle for a toolbar supplied by the caller. It registers the toggle as
     * a drawer listener so the icon follows the open state, syncs it, then replaces the indicator
     * icon.
     */
    public void setupDrawer(Toolbar toolbar) {
        drawerToggle = new ActionBarDrawerToggle(
                this,
                mNavDrawer,
                toolbar,
                R.string.open,
                R.string.close
        );
        mNavDrawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        drawerToggle.setHomeAsUpIndicator(getDrawable(R.drawable.outline_menu_24));
    }

    /**
     * Swipe directions are 0, so only dragging happens and onSwiped is never reached. isDragging
     * is set when a folder row is picked up and cleared in clearView. A refresh is requested when
     * the helper goes idle and again through refreshIfNeeded after the view is cleared.
     */
    public void setupTouchHelper() {
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(final RecyclerView recyclerView,
                                  final RecyclerView.ViewHolder viewHolder,
                                  final RecyclerView.ViewHolder target) {
                final int fromPosition = viewHolder.getAdapterPosition();
                final int toPosition = target.getAdapterPosition();

                // The view model decides whether the pair of positions is a legal move; returning
                // false leaves the row where it was.
                if (folderListViewModel.canDragItem(fromPosition, toPosition)) {
                    CCLog.d("[Folders]", "Started Dragging");
                    folderListViewModel.moveItem(fromPosition, toPosition);
                    return true;
                }

                return false;
            }

            @Override
            public void clearView(final RecyclerView recyclerView,
                                  final RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Restores the full opacity set while the row was lifted.
                viewHolder.itemView.setAlpha(1.0f);

                folderListViewModel.isDragging.set(false);
                CCLog.d("[Folders]", "Ended Dragging");
                folderListViewModel.refreshIfNeeded();
            }

            @Override
            public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // A lifted row is drawn at half opacity and marks the view model as dragging.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder.itemView.setAlpha(0.5f);
                    folderListViewModel.isDragging.set(true);
                    CCLog.d("[Folders]", "Started Dragging + Highlight");
                } else {
                    // Going idle while the flag is still set asks for a refresh, so the list shown
                    // matches the moved order.
                    if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && folderListViewModel.isDragging.get()) {
                        folderListViewModel.refresh(false);
                    }
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public int getDragDirs(final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
                // Only folder rows can be dragged; any other holder gets 0 directions. Setting the
                // flag here marks a drag as possible before the helper reports the drag state.
                if (viewHolder instanceof FolderListAdapter.FolderListViewHolder) {
                    folderListViewModel.isDragging.set(true);
                    return super.getDragDirs(recyclerView, viewHolder);
                }

                return 0;
            }
        });

        itemTouchHelper.attachToRecyclerView(folderList);
    }

    /**
     * A true result from canLockDrawer unlocks the drawer; a false result keeps it locked closed.
     */
    private void refreshDrawerLock() {
        if (canLockDrawer()) {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Tooltips run only over a mail list. Leaving for another fragment cancels a running sequence,
     * and coming back starts a new sequence from that fragment.
     */
    private void showTooltipsIfNeeded() {
        if (shouldShowTooltips()) {
            Fragment fragment = topVisibleFragment();
            if (!(fragment instanceof MailListFragment)) {
                if (isTooltipRunning) {
                    tapTargetSequence.cancel();
                    isTooltipRunning = false;
                }
                return;
            }

            MailListFragment f = (MailListFragment) fragment;
            if (!isTooltipRunning) {
                tapTargetSequence = f.initialiseTapTargetSequence();
                tapTargetSequence.start();
                isTooltipRunning = true;
            }
        }
    }

    /**
     * All three must hold: the stored flag is true, the shown count is below 4 (0 to 3 pass, 4
     * stops), and the remote config enables tooltips.
     */
    public boolean shouldShowTooltips() {
        boolean shouldShow = CanaryCorePreferencesManager.kPreferences().boolForKey("shouldShowTooltip") && CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_TOOLTIPS_COUNT) < 4;
        return shouldShow && CanaryCoreRemoteConfigManager.kRemotes().getBool("use_tooltips");
    }

    public void showEmptyFolderIcon(boolean show) {
        CanaryCorePanesManager.kPanes().withMailListFragment(plf -> plf.showEmptyFolderIcon(show));
    }

    /**
     * Posted to the main thread so that callers on any thread can open or close the drawer.
     */
    public void toggleDrawer() {
        Executor.executeOnMainThread(() -> {
            if (mNavDrawer.isDrawerOpen(GravityCompat.START)) {
                mNavDrawer.closeDrawer(GravityCompat.START);
            } else {
                mNavDrawer.openDrawer(GravityCompat.START);
            }
        });
    }
}
