/*
 * Singleton wrapper around the Play Core in-app update API that offers flexible updates.
 * checkForUpdates fetches update info and either installs an update that is already downloaded or
 * calls startUpdate. startUpdate limits prompts per version code, registers an InstallListener and
 * launches the update flow from the current activity. The listener shows download progress as a
 * status item, then installs directly in the background or asks the user to restart; every end
 * state unregisters it through cleanupUpdate.
 */
package core.managers;

import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import managers.CanaryCoreStatusManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.server.CanaryCoreSnoozeManager;

import objects.CCStatusItem;

import shared.CCLog;

public class CanaryCoreUpdateManager
{
    private static final String TAG = "[Updater]";

    /**
     * Prefix for the user-defaults keys that store when each version code was last offered.
     */
    private static final String kPromptPrefix = "io.canary.android.update.prompt.";

    private AppUpdateManager appUpdateManager;
    private InstallListener appUpdateListener;
    private boolean isUpdating = false;


    /**
     * 259200 is 3 × 86400, which is three days when kSystemTime counts seconds. Example: last
     * prompted at 1,000,000 and now 1,200,000 gives a delta of 200,000, so there is no prompt; at
     * 1,300,000 the delta of 300,000 allows one.
     */
    private boolean canPrompt( int code )
    {
        String key = kPromptPrefix + code;
        double prev = CanaryCoreUserDefaults.kDefaults().getDouble( key );
        double now = CanaryCoreSnoozeManager.kSystemTime();
        double delta = now - prev;

        return delta > 259200; // THREE DAYS TO REMIND USERS
    }


    private void didPrompt( int code )
    {
        String key = kPromptPrefix + code;
        CanaryCoreUserDefaults.kDefaults().setDouble(key, CanaryCoreSnoozeManager.kSystemTime());
    }



    /**
     * Built on the application context, so that context must be resolvable when the singleton is
     * first accessed.
     */
    public CanaryCoreUpdateManager(){
        appUpdateManager = AppUpdateManagerFactory.create( CanaryCoreContextManager.kApplicationContext() );
    }


    /**
     * Works asynchronously and acts only on a successful result. A downloaded update is installed
     * first; otherwise an available or developer-triggered update starts only if the flexible type
     * is allowed.
     */
    public void checkForUpdates(){

        CCLog.e( TAG, "Checking for updates");

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener( appUpdateInfo ->
        {
            CCLog.e( TAG, "Received info: " + appUpdateInfo.toString());
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED)
            {
                CCLog.e( TAG, "Installing downloaded updated");
                completeUpdate();
            }
            else if ((
                    appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
                    appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
               ) && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
            {
                CCLog.e( TAG, "Starting update");
                startUpdate( appUpdateInfo );
            }
        });
    }


    /**
     * Unregisters the listener and clears the in-flight flag without installing anything;
     * completeUpdate does the same after asking Play to install.
     */
    public synchronized void cleanupUpdate()
    {

        if (appUpdateListener != null)
        {
            appUpdateManager.unregisterListener(appUpdateListener);
            appUpdateListener = null;
        }

        isUpdating = false;
    }

    public synchronized void completeUpdate(){
        appUpdateManager.completeUpdate();

        if (appUpdateListener != null)
        {
            appUpdateManager.unregisterListener(appUpdateListener);
            appUpdateListener = null;
        }

        isUpdating = false;
    }


    /**
     * The time limit is checked first and the isUpdating guard second. The listener is registered
     * before the flow starts, so it is in place when install states begin to arrive. The flow is
     * started with request code 1006.
     */
    public synchronized void startUpdate(AppUpdateInfo appUpdateInfo ){

        if (!canPrompt( appUpdateInfo.availableVersionCode() )){
            return;
        }

        if (isUpdating){
            return;
        }
        isUpdating = true;

        appUpdateListener = new InstallListener();
        appUpdateManager.registerListener(appUpdateListener);

        CCLog.e(TAG, "Prompting for update");
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity ->
        {
            try
            {
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        1006);
            }
            catch( IntentSender.SendIntentException e )
            {
                e.printStackTrace();
                // Clearing the flag lets a later check try again after the flow failed to launch.
                isUpdating = false;
            }
        });

        // The time is recorded right after the flow is handed to withCurrentActivity, whether or
        // not the user accepts, so the same version code is not offered again for three days.
        didPrompt( appUpdateInfo.availableVersionCode() );
    }



    /**
     * item tracks the download status entry, and installItem tracks the restart prompt.
     */
    private class InstallListener implements InstallStateUpdatedListener
    {

        CCStatusItem item;
        CCStatusItem installItem;

        /**
         * Dropping item at 1.0 or more means the next download creates a new status entry.
         */
        private void updateProgress( double progress )
        {
            if (item != null)
            {
                item.progress = progress;
                if (progress >= 1.0)
                {
                    item = null;
                }
            }
        }


        @Override
        public void onStateUpdate( @NonNull InstallState state )
        {
            CCLog.e(TAG, "State changed: " + state.toString());

            if ( state.installStatus()  == InstallStatus.DOWNLOADING ||
                 state.installStatus()  == InstallStatus.PENDING )
            {
                long bytes = state.bytesDownloaded();
                long total = state.totalBytesToDownload();

                if (item == null)
                {
                    item = CanaryCoreStatusManager.kStatus().showStatus("Downloading update", false);
                }
                // The fraction of bytes received; for example, 5,000,000 of 20,000,000 bytes gives
                // 0.25.
                updateProgress( (double)bytes / total );
            }
            else if (state.installStatus() == InstallStatus.DOWNLOADED)
            {
                updateProgress( 1.0 );

                // In the background, the update installs without asking.
                if (CanaryCoreUtilitiesManager.kUtils().isBackground())
                {
                    completeUpdate();
                    return;
                }


                // In the foreground, a status item with a Restart action waits for the user;
                // choosing it ends that item and installs the update.
                installItem = CanaryCoreStatusManager.kStatus().showStatus("Install Update?", "Restart", result ->
                {
                    if (installItem != null)
                    {
                        installItem.progress = 1.0;
                        installItem = null;
                    }

                    completeUpdate();
                });
            }
            else if (state.installStatus() == InstallStatus.CANCELED)
            {
                // Canceled, unknown, failed, installed and all other states end the progress entry
                // and unregister the listener in the same way.
                updateProgress( 1.0 );
                cleanupUpdate();
            }
            else if (state.installStatus() == InstallStatus.UNKNOWN)
            {
                updateProgress( 1.0 );
                cleanupUpdate();
            }
            else if (state.installStatus() == InstallStatus.FAILED   )
            {
                updateProgress( 1.0 );
                cleanupUpdate();
            }
            else if (state.installStatus() == InstallStatus.INSTALLED)
            {
                updateProgress( 1.0 );
                cleanupUpdate();
            }
            else
            {
                updateProgress( 1.0 );
                cleanupUpdate();
            }
        }
    }




    private static synchronized CanaryCoreUpdateManager getInstance(){ return Loader.INSTANCE; }
    public static CanaryCoreUpdateManager kUpdater(){ return CanaryCoreUpdateManager.getInstance(); }

    private static class Loader
    {
        static volatile CanaryCoreUpdateManager INSTANCE = new CanaryCoreUpdateManager();
    }
}
