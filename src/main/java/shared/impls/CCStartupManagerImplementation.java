/*
 * Starts the core once and then runs the main routine and a recurring background re-sync.
 * `start(boolean)` calls `startCore` and then queues `startMain` on the serial `startQueue`.
 * `startCore` lets only the first caller through until `resetCore` clears `coreStarted`, and it
 * runs the setup steps either inline or as one task on that same queue, setting `isCoreReady` at
 * the end. `startMain`, when not in the background or when forced, loads the initial views and
 * schedules a re-sync loop that repeats every 120 seconds. `finish` flushes pending store changes
 * and the text indexer's queue.
 */
package shared.impls;

import async.DelayedExecutor;
import async.SerialExecutor;

import classes.CCKeyChain;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreAliasManager;
import managers.CanaryCoreDrawingManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreTemplatesManager;
import managers.CanaryCoreTextIndexer;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.MeasureBlock;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.server.CanaryCoreTrackingManager;
import managers.signatures.CanaryCoreSignatureManager;

import shared.CCAnalyticsManager;
import shared.CCLog;
import shared.CCRealm;

public abstract class CCStartupManagerImplementation
{
    /**
     * Unique identifier for logging
     */
    protected static String TAG = "[Core]";

    /**
     * The length of the trial.
     */
    public static long TrialPeriod = 30L;

    /**
     * Is this a new install?
     */
    protected boolean isNewInstall;

    /**
     * Should we setup views?
     */
    public boolean shouldSetupViews;

    /**
     * Does the device need reindexing
     */
    protected boolean needReindex;

    /**
     * Have we finished the main post-startup routine?
     */
    public boolean main;

    /**
     * Is the core ready for use?
     */
    public boolean isCoreReady;

    /**
     * Has the core been started?
     */
    AtomicBoolean coreStarted = new AtomicBoolean();

    /**
     * The default keychain
     */
    public CCKeyChain defaultKeychain;

    /**
     * Startup queue
     */
    protected SerialExecutor startQueue = new SerialExecutor("canary.startup");

    private AtomicBoolean isPopupOn = new AtomicBoolean(false);

    // MARK: - Initialization
    public static boolean isNewInstall()
    {
        // A new install is detected purely by the "PersistencePackageVersion" key being absent
        // from user defaults.
        return (CanaryCoreUserDefaults.kDefaults().getObject("PersistencePackageVersion") == null);
    }

    private double measureBlock(MeasureBlock block)
    {
        double start = CanaryCoreSnoozeManager.kSystemTime();
        block.call();
        double end = CanaryCoreSnoozeManager.kSystemTime();
        return (end-start);
    }

    /**
     * Static, so it is shared by every instance; while true, a 120-second re-run is already
     * pending and no second one is scheduled.
     */
    private static boolean hasQueuedResync = false;
    private void resyncActiveFolder()
    {
        // In the background no sync work runs and a retry is scheduled in 120 seconds; this path
        // neither reads nor sets hasQueuedResync.
        if(CanaryCoreUtilitiesManager.kUtils().isBackground())
        {
            CCLog.d(TAG, "[AUTO]\n\nIgnoring automatic re-sync\n\n");
            DelayedExecutor.getInstance().executeDelayed(this::resyncActiveFolder, 120, TimeUnit.SECONDS);
            return;
        }

        CCLog.d(TAG, "[AUTO]\n\nStarting automatic re-sync\n\n");
        // The steps run one after another on the calling thread: network time first, then the
        // active folder, snooze, pinned threads, tracking, and finally persisting accounts.
        CanaryCoreDrawingManager.kTimer().fetchNetworkTime();
        CanaryCoreActiveManager.kCore().resyncActiveFolder();
        CCLog.d(TAG, "resyncActiveFolder completed");

        CanaryCoreSnoozeManager.kSnooze().synchronize();
        CCLog.d(TAG, "snooze synchronize completed");

        CanaryCorePinnedThreadsManager.kPinned().synchronizePinnedInformationWithServer();
        CCLog.d(TAG, "pin synchronize completed");

        CanaryCoreTrackingManager.kTrack().synchronizeTrackingInformationWithServer();
        CCLog.d(TAG, "track synchronize completed");

        CCFolderSynchronizationManager.kSync().persistAccounts();

        // The flag is cleared inside the task before it calls back in, so each run can queue the
        // next: a run at t=0 schedules t=120, which schedules t=240, and so on.
        if(!hasQueuedResync)
        {
            hasQueuedResync = true;
            DelayedExecutor.getInstance().executeDelayed(()->
            {
                hasQueuedResync = false;
                resyncActiveFolder();
            }, 120, TimeUnit.SECONDS);
        }
    }

    private void setupSyncs()
    {
        CCLog.d(TAG, "setting up syncs");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        // A delay of 0 starts the first re-sync right away, but on the delayed executor rather
        // than on the caller's thread.
        DelayedExecutor.getInstance().executeDelayed(()->
                resyncActiveFolder(), 0, TimeUnit.SECONDS);
    }

    private void startMain(boolean force)
    {
        CCLog.d(TAG, "Starting main");
        // When backgrounded and not forced, nothing changes, so main stays false and a later call
        // can still do the one-time setup.
        if(!CanaryCoreUtilitiesManager.kUtils().isBackground() || force)
        {
            if(shouldSetupViews)
            {
                shouldSetupViews = false;
                loadInitialVCs();
            }

            // main ensures setupSyncs, and therefore the re-sync loop, is scheduled only once per
            // instance.
            if(!main)
            {
                main = true;
                setupSyncs();
                loadInitialVCs();
            }
        }
    }

    /**
     * The logged time covers startCore plus queuing startMain, because startMain itself runs later
     * on startQueue.
     */
    public void start()
    {
        double s1 = CanaryCoreSnoozeManager.kSystemTime();
        start(false);
        double s2 = CanaryCoreSnoozeManager.kSystemTime();
        double l = s2-s1;
        CCLog.d("[START]", "Took: " + l + "s");
    }

    /**
     * startQueue is serial, so when startCore queues its setup task, that task runs before this
     * startMain task and views load after managers are set up; toEntryPoint also serves as the
     * force flag.
     */
    public void start(boolean toEntryPoint)
    {
        startCore(toEntryPoint);
        startQueue.executeAsync(()->
        {
            startMain(toEntryPoint);
        });
    }

    /**
     * The store change flushes below are synchronous and run in this fixed order after the
     * keychain is unset, followed by relation cleanup and the indexer flush.
     */
    public void finish()
    {
        unsetupKeychain();

        CCRealm.kRealm().synchronizeKeyChangesSync();
        CCRealm.kRealm().synchronizeContactsChangesSync();
        CCRealm.kRealm().synchronizeThreadChangesSync();
        CCRealm.kRealm().synchronizeRenderChangesSync();
        CCRealm.kRealm().synchronizeFlagChangesSync();

        CanaryCoreRelationsManager.kRelations().cleanup();
        CanaryCoreTextIndexer.kTextIndexer().persistQueuedMessages();
    }

    /**
     * Uses the same monitor as startCore, so a reset cannot interleave with a start's
     * check-and-set; after it, the next startCore repeats full setup.
     */
    public void resetCore()
    {
        synchronized(coreStarted)
        {
            stopAnrSupervisor();
            coreStarted.set(false);
            isCoreReady = false;
        }
    }

    public void startCore(boolean toNativeHome)
    {
        CCLog.d(TAG, "Starting core...");
        // Check and set happen under the lock so only one caller proceeds; the setup steps that
        // follow run outside it.
        synchronized(coreStarted)
        {
            if(coreStarted.get())
                return;

            coreStarted.set(true);
        }

        setupCrashReporting();
        startAnrSupervisor();

        // When true, setup runs on startQueue and isCoreReady stays false until that task
        // finishes; otherwise it blocks the caller.
        if(toNativeHome)
        {
            startQueue.executeAsync(()->
            {
                loadNativeLibs();
                setupDefaults();
                setupManagers();
                setupWebPreferences();
                CanaryCoreLinkManager.kLinks().authenticateUserStatusSessions();

                isCoreReady = true;
            });
        }
        else
        {
                loadNativeLibs();
                setupDefaults();
                setupManagers();
                setupWebPreferences();
                CanaryCoreLinkManager.kLinks().authenticateUserStatusSessions();

                isCoreReady = true;
        }
    }

    protected void startAnrSupervisor()
    {
        throw new RuntimeException("Stub!!");
    }

    protected void stopAnrSupervisor()
    {
        throw new RuntimeException("Stub!!");
    }

    protected void setupAnalytics()
    {
        // Both feature events are recorded on every call, with no check of install state.
        CCAnalyticsManager.kAnalytics().validate();
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventFirstOpen);

        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventAppOpened);
    }

    protected void setupCrashReporting()
    {
        throw new RuntimeException("Stub!!");
    }

    protected void setupDefaults()
    {
        throw new RuntimeException("Stub!!");
    }

    protected void setupManagers()
    {
        throw new RuntimeException("Stub!!");
    }

    protected void setupKeychain()
    {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Empty here, so finish only unsets the keychain if a subclass overrides this.
     */
    public void unsetupKeychain()
    {

    }

    protected void setupSyncables()
    {
        // The return values are discarded; these calls are made only for whatever each accessor
        // does when reached.
        CanaryCoreSignatureManager.kSignatures();
        CanaryCoreAliasManager.kAlias();
        CanaryCoreTemplatesManager.kTemplates();
        CanaryCoreTextIndexer.kTextIndexer();
    }

    protected void setupWebPreferences()
    {
        throw new RuntimeException("Stub!!");
    }

    public void loadNativeLibs()
    {
        throw new RuntimeException("Stub!!");
    }

    public void loadInitialVCs()
    {
        throw new RuntimeException("Stub!!");
    }
}
