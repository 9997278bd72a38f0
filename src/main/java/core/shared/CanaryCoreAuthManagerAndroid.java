/*
 * Gates app access behind the device credential screen and reacts to the whole process moving
 * between foreground and background. Lifecycle callbacks queue their work on one serial executor,
 * so a stop and the start that follows it run in order. The stop work clears isAppAuthenticated,
 * so the next requestForAuth prompts again unless the time window from the last success still
 * applies. openAuthActivity raises authStarted to block duplicate prompts, and authDidSucceed or
 * authDidCancel lower it. The protection option read from preferences decides both whether auth is
 * needed and how long a success stays valid.
 */
package core.shared;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import async.Executor;
import async.SerialExecutor;

import classes.CCFolderIdle;
import classes.blocks.CCCallbackBlock;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import core.CCIntentHelper;
import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.objects.CCApplication;

import io.dallelin.android.R;

import java.util.concurrent.atomic.AtomicBoolean;

import managers.CanaryCoreDraftsManager;
import managers.CanaryCoreDrawingManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreStatusManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.views.CanaryCoreViewManager;

import shared.CCConnectivity;
import shared.CCLocalizationManager;
import shared.CCNotificationsManager;
import shared.CCRealm;
import shared.impls.AuthCallback;
import shared.impls.CCAuthManagerImplementation;
import shared.impls.CanaryCoreWidgetManagerImplementation;

public class CanaryCoreAuthManagerAndroid extends CCAuthManagerImplementation implements LifecycleObserver
{
    /**
     * Set when the startup path asks for auth; authDidSucceed then shows the main window and
     * clears it.
     */
    public static boolean isShowMainWindow = false;
    private boolean isAppAuthenticated;
    private SerialExecutor authExecutor;
    private BiometricManager biometricManager;
    private KeyguardManager km;
    /**
     * True from the moment the credential screen is launched until a success or a cancel arrives.
     */
    private AtomicBoolean authStarted;
    private CCCallbackBlock composeDraftCallback;
    /**
     * False until the first foreground pass, so the last compose draft is removed only on later
     * returns to the foreground.
     */
    private boolean shouldDeleteDraft = false;
    /**
     * Time of the last successful auth in kSystemTime units; 0 means none yet, which checkValidity
     * treats as invalid.
     */
    private double lastAuthTime;
    public CanaryCoreAuthManagerAndroid()
    {
        this.authExecutor = new SerialExecutor("canary.auth.lifecycle");
        // Registering with the process lifecycle makes onBackground and onForeground follow the
        // app as a whole, not a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        biometricManager = BiometricManager.from(CanaryCoreContextManager.kApplicationContext());
        km = (KeyguardManager) CanaryCoreContextManager.kApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        authStarted = new AtomicBoolean(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onBackground()
    {
        // Runs on the calling thread before the queued background work, so the compose screen can
        // act before anything else is torn down.
        if(composeDraftCallback != null)
        {
            composeDraftCallback.call();
        }
        authExecutor.executeAsync(() -> {
            // Pending flag changes are written synchronously before the rest of the background
            // steps run.
            CCRealm.kRealm().synchronizeFlagChangesSync();

            CanaryCorePanesManager.kPanes().setAppForeground(false);
            CCConnectivity.kConnectivity().onBackground();
            CanaryCoreWidgetManagerImplementation.kWidgets().saveAccounts();
            CanaryCoreWidgetManagerImplementation.kWidgets().saveThreads();

            CCFolderIdle.idleWillEnterBackground();

            CanaryCoreStatusManager.kStatus().appWillEnterBackground();
            CanaryCoreDrawingManager.kTimer().setActive(false);
            isAppAuthenticated = false;
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onForeground()
    {
        authExecutor.executeAsync(() -> {

            // Skipped on the first start because the field begins false; every later return to the
            // foreground removes the last compose draft.
            if(shouldDeleteDraft)
            {
                CanaryCoreDraftsManager.kDrafts().removeLastComposeMailDraft();
            }
            shouldDeleteDraft = true;
            CCApplication.setupSharedAPIIfNeeded();
            Log.w("[CORE]", "App entering foreground\n\n----------------\n");

            CanaryCorePanesManager.kPanes().setAppForeground(true);

            CCConnectivity.kConnectivity().onForeground();
            CCNotificationsManager.kNotifier().indexFetchedUids();
            CanaryCoreWidgetManagerImplementation.kWidgets().saveAccounts();
            CanaryCoreWidgetManagerImplementation.kWidgets().saveThreads();
            CCFolderIdle.idleDidEnterForeground();
            CCConnectivity.kConnectivity().reCheckVPNStatus();

            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventAppOpened);

            CCNotificationsManager.kNotifier().clearNotificationPanel();

            CanaryCoreDrawingManager.kTimer().setActive(true);
            CanaryCoreViewManager.kViews().resume();

        });
    }


    @Override
    public void authDidCancel()
    {
        // Cancelling ends the app: the toast and the activity close are handed to
        // withCurrentActivity, then System.exit(0) terminates the process.
        authStarted.set(false);
        isAppAuthenticated = false;
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            Toast t =  Toast.makeText(activity.getApplicationContext(), "Please try again", Toast.LENGTH_SHORT);
            t.show();
            CanaryCorePanesManager.kPanes().closeActivity();
        });

        System.exit(0);
    }

    @Override
    public void authDidSucceed()
    {
        authStarted.set(false);
        // Starts the grace window that checkValidity measures against.
        lastAuthTime = CanaryCoreSnoozeManager.kSystemTime();
        isAppAuthenticated = true;
        if(isShowMainWindow)
        {
            CanaryCorePanesManager.kPanes().showMainWindow(false);
            isShowMainWindow = false;
        }
    }

    @Override
    public void canEnableProtectApp (AuthCallback closure)
    {
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity ->
        {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
            dialog.setCancelable(false);

            dialog.setTitle(CCLocalizationManager.STR(R.string.Error))
                    .setNegativeButton(CCLocalizationManager.STR(R.string.Cancel), (dialogInterface, i) -> closure.onCancel());
            // The device-password button is added only when a secure lock screen is set.
            if (km.isKeyguardSecure())
            {
                dialog.setPositiveButton(CCLocalizationManager.STR(R.string.Use_device_Password), (dialogInterface, i) -> closure.canUsePassword());
            }
            // Only BIOMETRIC_SUCCESS skips the dialog and calls canUseBioAuth directly. The three
            // error codes show the dialog with a matching message. Any other status shows nothing
            // and calls nothing on the closure.
            switch (biometricManager.canAuthenticate())
            {
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    dialog.setMessage(R.string.Biometric_features_are_currently_unavailable);
                    activity.showDialog(dialog.create());
                    break;

                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    dialog.setMessage(R.string.The_user_hasnt_associated_any_biometric_credentials_with_their_account);
                    activity.showDialog(dialog.create());
                    break;

                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    dialog.setMessage(R.string.No_biometric_features_available_on_this_device);
                    activity.showDialog(dialog.create());
                    break;

                case BiometricManager.BIOMETRIC_SUCCESS:
                    closure.canUseBioAuth();
                    break;
            }


        });
    }

    @Override
    public void setComposeCallback (CCCallbackBlock block)
    {
        composeDraftCallback = block;
    }

    @Override
    public boolean checkValidity()
    {
        // Valid only if a success was recorded and less than minAuthDuration has passed since;
        // with option 2, a success at time 1000 stays valid until just before 1900.
        double lastAuthTime = this.lastAuthTime;
        double minAuthDuration = this.minAuthDuration();

        return (lastAuthTime != 0 && CanaryCoreSnoozeManager.kSystemTime() - lastAuthTime < minAuthDuration);
    }

    public boolean isAppAuthenticated()
    {
        return isAppAuthenticated;
    }

    public double minAuthDuration()
    {
        double minTime = 0;

        // Options 0 and 1 give no grace period; options 2, 3 and 4 give 15, 30 and 60 minutes
        // expressed as 900, 1800 and 3600. Any other value also gives 0.
        int minDurationOption = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS);
        switch (minDurationOption)
        {
            case 0:
            case 1:
            {
                break;
            }

            case 2:
            {
                minTime = 15.0 * 60;
                break;
            }

            case 3:
            {
                minTime = 30.0 * 60;
                break;
            }

            case 4:
            {
                minTime = 60.0 * 60;
                break;
            }
        }

        return minTime;
    }

    @Override
    public boolean needsAuth()
    {
        // Any positive option counts as protected. With option 1 the zero grace period makes
        // checkValidity always false, so auth is asked whenever the app is not already
        // authenticated.
        return CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS) > 0;
    }

    public void openAuthActivity()
    {
        // Without a secure lock screen there is nothing to confirm, so no screen opens and
        // authStarted keeps its current value.
        if (!km.isKeyguardSecure() && !km.isDeviceSecure())
        {
            return;
        }
        authStarted.set(true);
        // The confirm-credential Intent is started for result with BioAuthRequestCode, so the
        // outcome returns to the current activity under that code.
        Intent intent = km.createConfirmDeviceCredentialIntent(CCLocalizationManager.STR(R.string.Canary), CCLocalizationManager.STR(R.string.Please_authenticate_using_Touch_ID_or_Passcode));
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> activity.startActivityForResult(intent, CCIntentHelper.BioAuthRequestCode));
    }

    @Override
    public void requestForAuth ()
    {

        boolean needsAuth, protectAppValid, isAppAuthenticated, isAuthenticating;

        needsAuth = this.needsAuth();
        protectAppValid = this.checkValidity();
        isAppAuthenticated = this.isAppAuthenticated();
        isAuthenticating = authStarted.get();

        // Prompts only when protection is on, the grace window has lapsed, this session is not
        // authenticated and no prompt is already open.
        if (needsAuth && !protectAppValid && !isAppAuthenticated && !isAuthenticating)
        {
            openAuthActivity();
        }

        return;
    }

    @Override
    public void requestForAuthInStartUp()
    {
        // Checks only the authenticated flag and authStarted, not needsAuth or the grace window;
        // when either is set, the main window is shown on the main thread directly.
        if(!isAppAuthenticated() && !authStarted.get())
        {
            isShowMainWindow = true;
            openAuthActivity();
        }
        else
        {
            Executor.executeOnMainThread(() ->
            {
                CanaryCorePanesManager.kPanes().showMainWindow(false);
            });
        }
    }
}
