/*
 * Sets up process-wide state when the app starts. onCreate records the instance, subscribes to
 * every activity's lifecycle events and wires the shared core to its Android implementations
 * through setupSharedAPIIfNeeded, which background entry points such as CCNotificationTask also
 * call. The lifecycle callbacks keep a weak reference to the latest created or resumed CCActivity
 * and drop it when that activity is destroyed, so getCurrentActivity may return null.
 */
package core.objects;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import classes.CCDevice;
import classes.CCDrawableHelper;

import core.managers.CanaryCoreContextManager;
import core.shared.CCAuthStateAndroid;
import core.shared.CCComposeAttachmentAndroid;
import core.shared.CCDeviceAndroid;
import core.shared.CCDrawableHelperAndroid;
import core.shared.CCExchangeAndroidService;
import core.shared.CCFactoryManagerAndroid;
import core.shared.CCFileManagerAndroid;
import core.shared.CCHandlerAndroid;
import core.shared.CCMultiProcessStore;
import core.shared.CCOAuthFlowAndroid;

import io.dallelin.android.objects.CCActivity;

import java.lang.ref.WeakReference;

import managers.preferences.CanaryCorePreferencesManager;

import objects.CCComposeAttachment;
import objects.CCFSTConfigurationType;
import objects.CCOAuthFlow;
import objects.CCPlatformType;

import serializers.LambdaSerializer;

import shared.CCAuthState;
import shared.CCExchangeService;
import shared.CCFactoryManager;
import shared.CCFileManager;
import shared.CCHandler;

/**
 * The app's Application. It gives the shared core its Android platform (factory, context and the
 * platform objects that are set rather than made by the factory), once, and tracks the resumed
 * CCActivity for the panes manager.
 */
public class CCApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate; kApp returns null before that.
     */
    private static CCApplication mInstance;
    /**
     * The instance the shared setup last completed for; comparing it with mInstance makes the
     * setup run once per application instance.
     */
    private static CCApplication sharedAPIApp;
    /**
     * Weak so a finished activity can still be collected; starts empty, so getCurrentActivity
     * gives null until an activity is created or resumed.
     */
    private WeakReference<CCActivity> currentActivity = new WeakReference<>(null);

    public static CCApplication kApp() {
        return mInstance;
    }

    /**
     * Sets the Android factory, the application context and the Android platform of the shared
     * classes that take theirs through a setter, once for the running application; later calls do
     * nothing.
     */
    public static synchronized void setupSharedAPIIfNeeded() {
        // Also equal while both are still null before onCreate, so an early call does nothing.
        if (sharedAPIApp == mInstance) {
            return;
        }
        CCFactoryManager.setFactory(new CCFactoryManagerAndroid());
        // mInstance is non-null here, because it differs from sharedAPIApp, which is null or an
        // earlier instance.
        CanaryCoreContextManager.kContext().updateContext(mInstance.getApplicationContext());
        CCMultiProcessStore.initialize(mInstance.getApplicationContext());
        CCHandler.setHandler(new CCHandlerAndroid());
        CCFileManager.setFileManager(new CCFileManagerAndroid());
        CCExchangeService.setService(new CCExchangeAndroidService());
        CCComposeAttachment.setComposeAttachment(new CCComposeAttachmentAndroid());
        CCAuthState.setAuth(new CCAuthStateAndroid());
        CCOAuthFlow.setAuthFlow(new CCOAuthFlowAndroid());
        CCDevice.setDevice(new CCDeviceAndroid());
        CCDrawableHelper.setDrawableHelper(new CCDrawableHelperAndroid());
        CanaryCorePreferencesManager.setPlatformType(CCPlatformType.ANDROID);
        LambdaSerializer.setFstConfiguration(CCFSTConfigurationType.ANDROID);
        // Recorded last, so a setup that throws part-way is run again in full on the next call.
        sharedAPIApp = mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the setup call, which reads the application context from it.
        mInstance = this;
        registerActivityLifecycleCallbacks(this);
        setupSharedAPIIfNeeded();
    }

    public CCActivity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Other activity types are ignored and leave the tracked activity in place.
        if (activity instanceof CCActivity) {
            currentActivity = new WeakReference<>((CCActivity) activity);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears only when the destroyed activity is the tracked one, so destroying an older
        // activity after a newer one resumed keeps the newer one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // A newly created activity counts as current at once, before it resumes.
        onActivityResumed(activity);
    }

    /**
     * This and the other empty callbacks take no part in tracking; the interface requires them.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
