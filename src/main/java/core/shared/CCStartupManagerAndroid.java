/*
 * Supplies the Android steps of app startup: prewarming key and crypto helpers, starting the HTTP
 * cache, setting first-run and reindex flags, creating the singleton managers, turning on crash
 * reporting and choosing the first screen. setupDefaults queues its flag writes on startQueue, and
 * loadInitialVCs later reads the NeedsToUpdate flag back. loadInitialVCs checks in order: the
 * update dialog, then onboarding when there are no accounts, then the main window after an
 * optional auth check. The update dialog clears the flag and calls loadInitialVCs again.
 */
package core.shared;

import android.app.ProgressDialog;

import async.Executor;
import async.ParallelExecutor;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreKeyCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.microsoft.identity.common.internal.net.cache.HttpCache;

import core.managers.CanaryCoreCompletionBlockManager;
import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.objects.CCDialogHelper;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreColorManager;
import managers.CanaryCoreDatabaseManager;
import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreHelpArticlesManager;
import managers.CanaryCoreParsingManager;
import managers.CanaryCoreRemoteConfigManager;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreUserDefaults;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.render.CanaryCoreRenderManager;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.server.CanaryCoreTrackingManager;

import shared.CCAnalyticsManager;
import shared.CCAuthManager;
import shared.CCConnectivity;
import shared.CCHandler;
import shared.CCLocalizationManager;
import shared.CCMemoryManager;
import shared.CCNotificationsManager;
import shared.CCRealm;
import shared.impls.CCStartupManagerImplementation;

public class CCStartupManagerAndroid extends CCStartupManagerImplementation {

    /**
     * Holds the result of the database check made in setupDefaults. Only a true value is written
     * to user defaults.
     */
    private boolean showSubscription;
    /**
     * User-defaults key that is set when a reindex is needed and removed again by
     * showUpdateDialog.
     */
    private static String NeedsToUpdate = "NeedsToUpdate";
    private ProgressDialog progressdialog;

    @Override
    protected void setupKeychain() {
        CCKeyChainAndroid.prewarm();
        CCCryptoAndroid.prewarm();
    }


    @Override
    protected void setupWebPreferences() {
        HttpCache.initialize(CanaryCoreContextManager.kApplicationContext().getCacheDir());
    }

    @Override
    protected void setupDefaults() {
        CCDeviceIdentityAndroid.update();


        this.needReindex = CCDatabaseManagerAndroid.needToReindex();
        this.showSubscription = CCDatabaseManagerAndroid.showSubscription(195);
        this.isNewInstall = isNewInstall();

        CanaryCoreDatabaseManager.kDatabase();

        if (showSubscription) {
            startQueue.executeAsync(() -> {
                CanaryCoreUserDefaults.kDefaults().setBool("shouldShowSubscription", showSubscription);
            });
        }

        // A fresh install turns on several onboarding and pricing flags at once, including
        // isNewInstallKey itself.
        if (isNewInstall) {
            startQueue.executeAsync(() -> {
                CanaryCoreUserDefaults.kDefaults().setBool("ShouldShowAllPlatform", true);
                CanaryCoreUserDefaults.kDefaults().setBool("shouldShowNewSubscription", true);
                CanaryCoreUserDefaults.kDefaults().setBool("isNewInstallKey", true);
                CanaryCoreUserDefaults.kDefaults().setBool("shouldShowTooltip", true);
                CanaryCoreUserDefaults.kDefaults().setBool("trialExpiry7Days", true);
                CanaryCoreUserDefaults.kDefaults().setBool("useV3Price", true);
            });
        }

        // The flag is stored and the active folder cleared before cleanupAndRelaunch is called,
        // all inside one queued task.
        if (needReindex) {
            startQueue.executeAsync(() -> {
                CanaryCoreUserDefaults.kDefaults().setBool(NeedsToUpdate, needReindex);
                CanaryCoreUserDefaults.kDefaults().removeObject(CanaryCorePreferencesManager.KEY_PREFS_ACTIVE_FOLDER);
                CanaryCoreDatabaseManager.kDatabase().cleanupAndRelaunch();
            });
        }
    }

    @Override
    protected void setupManagers() {

        // Most calls here are made to create each singleton. The synchronous ones run in this
        // order, while the two ParallelExecutor blocks and the posted auth call may overlap with
        // what follows.
        CCRealm.kRealm();
        CanaryCoreKeyCache.kKeys().loadAllKeys();
        // The auth manager is first obtained on the main thread; the call is posted rather than
        // run inline.
        Executor.executeOnMainThread(CCAuthManager::kAuth);
        CanaryCoreCompletionBlockManager.kBlocks();
        CanaryCoreAccountsManager.kAccounts();
        CanaryCoreEnterpriseManager.kEnterprise();
        CanaryCoreAttachmentCache.kFiles();
        CCNotificationsManager.kNotifier();

        ParallelExecutor.kAsync().executeAsync(() -> {
            CanaryCoreSnoozeManager.kSnooze();
            CanaryCorePinnedThreadsManager.kPinned();
            // Firebase authentication starts with a null argument on a background thread, after
            // snooze and pinned-thread setup.
            CanaryCoreFirebaseManager.kFirebase().authenticate(null);
        });
        CanaryCoreTrackingManager.kTrack().registerDelegates();
        CanaryCoreFirestoreManager.kFirestore().resume();
        CCConnectivity.kConnectivity();
        CanaryCoreRenderManager.kRender();
        CanaryCoreParsingManager.kParser();

        ParallelExecutor.kAsync().executeAsync(() -> {
            CanaryCoreSendLaterManager.kSendLater();
            // setupSyncables runs on a background thread after the send-later manager, so it may
            // still be running when setupAnalytics below starts.
            setupSyncables();
        });
        setupAnalytics();
        CCAnalyticsManager.kAnalytics().appOpened();
        CanaryCoreRemoteConfigManager.kRemotes();
        CCLocalizationManager.kLocale();
        CCMemoryManager.kMemory();
        CanaryCoreColorManager.getColorManager();
        CanaryCoreHelpArticlesManager.kArticleHelper();

    }

    @Override
    protected void startAnrSupervisor() {

    }

    @Override
    protected void stopAnrSupervisor() {

    }

    @Override
    protected void setupCrashReporting() {
        // Turns collection on, then sends at once any reports left unsent from earlier sessions.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }

    @Override
    public void loadInitialVCs() {

        // The update flag comes before the account check, so an install that needs a reindex shows
        // the dialog even with no accounts.
        if (CanaryCoreUserDefaults.kDefaults().getBool(NeedsToUpdate)) {
            showUpdateDialog();
        } else if (CCRealm.kRealm().numAccounts() == 0) {
            Executor.executeOnMainThread(() -> {
                CanaryCorePanesManager.kPanes().showOnboardingWindow();
            });
        } else {
            Executor.executeOnMainThread(() -> {
                CCAuthManager.kAuth();
                startQueue.executeAsync(() -> {
                    if (CCAuthManager.kAuth().needsAuth()) {
                        // When auth is needed and checkValidity passes, the main window opens.
                        // Otherwise requestForAuthInStartUp is called from the startQueue thread.
                        if (CCAuthManager.kAuth().checkValidity()) {
                            Executor.executeOnMainThread(() -> {
                                CanaryCorePanesManager.kPanes().showMainWindow(false);
                            });
                        } else {
                            CCAuthManager.kAuth().requestForAuthInStartUp();
                        }
                    } else {
                        Executor.executeOnMainThread(() -> {
                            CanaryCorePanesManager.kPanes().showMainWindow(false);
                        });
                    }
                });

            });
        }
    }

    private void showUpdateDialog() {
        Executor.executeOnMainThread(() -> {
            CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
                progressdialog = new ProgressDialog(activity);
                progressdialog.setMessage("Updating....");
                CCDialogHelper dialog = activity.showProgressDialog(progressdialog);
                dialog.show();
                // After the 5000 delay, the flag is removed before loadInitialVCs runs again, so
                // the second pass skips this branch instead of looping.
                CCHandler.postDelayed(() -> {
                    CanaryCoreUserDefaults.kDefaults().removeObject(NeedsToUpdate);
                    dialog.dismiss();
                    loadInitialVCs();
                }, 5000);
            });
        });

    }

    @Override
    public void loadNativeLibs() {
        // SoLoader is set up before setupKeychain and CCCryptoAndroid.loadNativeLibs, all in one
        // background task and in that order.
        ParallelExecutor.kAsync().executeAsync(() -> {
            CanaryCoreContextManager.kContext().initSoLoader();
            setupKeychain();
            CCCryptoAndroid.loadNativeLibs();
        });
    }
}
