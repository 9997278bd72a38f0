/*
 * Base activity for the app's screens, tying shared setup, theming, dialogs, fragment tracking and
 * the OAuth redirect into the Android lifecycle. onCreate first checks the process id that
 * onSaveInstanceState stored, then prepares shared services and the on-resume action queue, and
 * registers a back-stack listener that tracks the top navigation fragment. onResume applies
 * secure-window mode, runs and clears the queued actions, and then asks for auth. Authorization
 * redirects reach handleAuthIntent from onActivityResult or onNewIntent; it exchanges the code for
 * tokens and resumes the auth flow that CCConnectivity holds. Subclasses must supply getRootViewId
 * and may override usesAppBar.
 */
package io.dallelin.android.objects;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.navigation.fragment.NavHostFragment;

import async.ParallelExecutor;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import core.CCIntentHelper;
import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.managers.CanaryCorePermissionsManager;
import core.objects.CCApplication;
import core.shared.CCOAuthFlowAndroid;

import io.dallelin.android.R;
import io.dallelin.android.activities.MainActivity;
import io.dallelin.android.fragments.CCFragment;
import io.dallelin.android.objects.blocks.OnResumeAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreStartupManager;
import managers.CanaryCoreThemeManager;
import managers.mailcorefolderoperations.MethodNotOverriddenException;
import managers.preferences.CanaryCorePreferencesManager;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.ClientSecretBasic;

import objects.CCNullSafety;

import org.json.JSONException;
import org.json.JSONObject;

import shared.CCAuthManager;
import shared.CCAuthState;
import shared.CCConnectivity;
import shared.CCLog;

public class CCActivity extends AppCompatActivity implements LifecycleObserver {

    /**
     * Bundle key under which onSaveInstanceState stores the process id and validateProcess reads
     * it back.
     */
    private static final String PID = "ProcessId";
    /**
     * Held weakly so a removed fragment can still be collected; only the back-stack listener sets
     * it, so it stays empty until the first back-stack change.
     */
    WeakReference<Fragment> currentFragment = new WeakReference<>(null);
    /**
     * Actions queued by addOnResumeAction and run once on the next onResume; the list is created
     * in onCreate and is null before then.
     */
    ArrayList<OnResumeAction> onResumeActions;
    /**
     * On each back-stack change, records the top navigation fragment, descending through
     * NavHostFragment children, and lets a CCFragment refresh itself through onResumeFragment.
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        return () -> {
            Fragment currentFragment = topNavigationFragment();
            this.currentFragment = new WeakReference<>(currentFragment);

            if (currentFragment instanceof CCFragment) {
                ((CCFragment) currentFragment).onResumeFragment();
            }
        };
    }

    /**
     * Turns an authorization redirect into a resume of the pending auth flow, either with a
     * CCAuthState or with an error; without a pending flow on CCConnectivity the intent is
     * ignored.
     */
    private void handleAuthIntent(Intent intent) {

        // 1) Do we have a valid intent && auth flow
        if (intent == null || CCConnectivity.kConnectivity().authFlow == null) { return; }

        // 2) Extrapolate the intent response & exception
        CCOAuthFlowAndroid authFlow = (CCOAuthFlowAndroid) CCConnectivity.kConnectivity().getAuthFlow();

        // a. Read from the intent
        AtomicReference<AuthorizationResponse> response = new AtomicReference<>();
        // A serialized response inside the intent takes priority; the redirect URI is only used
        // when this yields null.
        response.set(AuthorizationResponse.fromIntent(intent));

        AuthorizationException exception = AuthorizationException.fromIntent(intent);

        // b. Otherwise, build the response from the callback URI
        if (response.get() == null && intent.getData() != null) {
            // Rebuilds the response from the flow's own request plus the code and state query
            // parameters of the redirect URI; a JSON failure is only printed and leaves the
            // response null.
            try {
                JSONObject item = new JSONObject();
                item.put("request", authFlow.getRequest().jsonSerialize());
                item.put("code", intent.getData().getQueryParameter("code"));
                item.put("state", intent.getData().getQueryParameter("state"));
                response.set(AuthorizationResponse.jsonDeserialize(item));
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }
        }

        // 3) Push forward an async action to handle this intent
        // a. Exception case
        if (exception != null) {
            exception.printStackTrace();
            // The error is delivered on the async executor to whichever flow CCConnectivity holds
            // at that moment, and is dropped if that flow has been cleared meanwhile.
            ParallelExecutor.kAsync().executeAsync(() -> {
                if (CCConnectivity.kConnectivity().getAuthFlow() != null) {
                    CCConnectivity.kConnectivity().getAuthFlow().resume(null, exception);
                }
            });
        }

        // b. Success case
        else {
            try {
                // A) Fetch for the auth state
                WeakReference<CCOAuthFlowAndroid> weakAuthFlow = new WeakReference<>(authFlow);
                // Exchanges the authorization code for tokens, authenticating with the flow's
                // client secret; a token response becomes a CCAuthState built from the
                // authorization response and the token response.
                authFlow.getAuthService().performTokenRequest(
                        response.get().createTokenExchangeRequest(),
                        new ClientSecretBasic(authFlow.getSecret()),
                        (res, ex) -> {
                            if (authFlow != null) {
                                // The callback reaches the flow through the weak reference taken
                                // before the request, not through the captured local.
                                CCOAuthFlowAndroid weakFlow = weakAuthFlow.get();
                                if (res != null) {
                                    weakFlow.resume(new CCAuthState(new AuthState(response.get(), res, exception)), null);
                                }

                                // B) In case the token request failed, resume with the error
                                else {
                                    ParallelExecutor.kAsync().executeAsync(() -> {
                                        if (CCConnectivity.kConnectivity().getAuthFlow() != null) {
                                            CCConnectivity.kConnectivity().getAuthFlow().resume(null, ex);
                                        }
                                    });
                                }
                            }
                        });
            } catch (Exception ex) {
                // If no response could be read or rebuilt, createTokenExchangeRequest fails on the
                // null response, and this catch resumes the flow with that error on the current
                // thread.
                authFlow.resume(null, ex);
            }
        }
    }

    /**
     * Call only after onCreate has created the queue.
     */
    public void addOnResumeAction(OnResumeAction a) {
        this.onResumeActions.add(a);
    }

    public void checkAuth() {
        // Auth is never requested from MainActivity, nor while no fragment is attached.
        if (this instanceof MainActivity || topVisibleFragment() == null) { return; }
        CCAuthManager.kAuth().requestForAuth();
    }

    public Fragment getCurrentFragment() {
        return this.currentFragment.get();
    }

    public @IdRes int getRootViewId() {
        // Subclasses must override this; the base version always throws.
        throw (new MethodNotOverriddenException("Please implement"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When there is a callback for some authentication codes, calls to auth
        if (requestCode == 1002) {
            // Request code 1002 carries an auth redirect, handled on the main thread like the
            // onNewIntent path.
            ParallelExecutor.kAsync().executeOnMainThread(() -> { handleAuthIntent(data); });
        }

        // When there is a bio auth that should be granted, succeed the call
        if (requestCode == CCIntentHelper.BioAuthRequestCode) {
            // RESULT_OK reports success and RESULT_CANCELED reports a cancel; any other result
            // code reports nothing to the auth manager.
            if (resultCode == RESULT_OK) {
                CCAuthManager.kAuth().authDidSucceed();
            } else if (resultCode == RESULT_CANCELED) {
                CCAuthManager.kAuth().authDidCancel();
            }
        }

        // When we have an installed update
        if (requestCode == 1006) {
            if (resultCode == RESULT_OK) {
                CCLog.e("[Updater]", "Installed update");
            }
        }

        if (requestCode == 9999) {
            // When no URI was chosen, observers of the save-all-attachments notification are
            // removed instead of being notified.
            if ((data == null) || (data.getData() == null)) {
                CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationSaveAllAttachment);
            } else {
                CCLog.i("[URL]", "Result URI " + data.getData());
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSaveAllAttachment, data.getData());
            }
        }

        // Post the result URI for saving a QR code.
        if (requestCode == 1008) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSaveQRCode, data.getData());
                }
            }
        }

        if (requestCode == 1009) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationExportKeys, data.getData());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // a) When fragment is available
        if (getSupportFragmentManager().getFragments().size() > 0) {

            // A) Fetch for the top fragment
            Fragment topFragment = topVisibleFragment();

            // B) Ensure the top fragment is compatible
            if (topFragment instanceof CCFragment) {
                // A CCFragment that returns true has consumed the press; otherwise the default
                // back handling runs.
                if (!((CCFragment) topFragment).onBackPressed()) {
                    super.onBackPressed();
                }
                return;
            }

            // Fragments of any other type get the default back handling.
            super.onBackPressed();
            return;
        }

        // b) Otherwise, go to the home screen
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With no fragments attached, the home screen is launched and this activity is not
        // finished, so it stays in its task.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge drawing applies only above API level P.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        // 0) Validate process ID
        if (savedInstanceState != null) {
            // Runs before the shared setup, so a reset caused by a changed process happens before
            // the services are prepared again.
            validateProcess(savedInstanceState);
        }

        // 1) Shared
        CCApplication.setupSharedAPIIfNeeded();

        // 2) Setup on resume queue
        this.onResumeActions = new ArrayList<>();

        // 3) Ensure context
        CanaryCoreContextManager.kContext().ensureContext(getApplicationContext());
        // The context must be ensured before the panes manager receives this activity.
        CanaryCorePanesManager.kPanes().onResume(this);

        // 4) Push listener
        getSupportFragmentManager().addOnBackStackChangedListener(getListener());

        // The system theme setting takes priority; only without it does the dark-mode preference
        // pick a fixed night mode.
        if (CanaryCoreThemeManager.kTheme().isSystemTheme()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        if (!CanaryCoreThemeManager.kTheme().isDarkMode()) {
            // Requests dark status and navigation bar icons for the light theme; in dark mode the
            // flags are left unchanged.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity as an observer of the process lifecycle.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The panes manager is told about this activity on every new intent, before any auth
        // handling.
        CanaryCorePanesManager.kPanes().onResume(this);

        // Let's handle any auth callback when needed and available
        Uri data = intent.getData();
        // Only a redirect whose host and path both match the callback is treated as an auth
        // response; other intents carrying data are ignored here.
        if (data != null && CCNullSafety.nullSafeEquals(data.getHost(), "app.example") && CCNullSafety.nullSafeEquals(data.getPath(), "/callback")) {
            handleAuthIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().isEmpty() == false) {
            // The head of the dialog queue is cast to CCDialogHelper, so only CCDialogHelper
            // entries may be queued.
            CCDialogHelper alertDialog = (CCDialogHelper) CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().peek();
            // The queue is emptied before the head dialog is dismissed, so nothing stays queued
            // across the pause.
            CanaryCoreAlertDialogManager.kDialog().getAlertDialogQueue().clear();
            alertDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1) Forward the result to the permissions manager
        CanaryCorePermissionsManager.kPermissions().didRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 0) Ensure that we validate webview availability, at this point.
        if (WebView.getCurrentWebViewPackage() == null) {
            // With no WebView provider installed, an alert is shown and the rest of onResume still
            // runs.
            CanaryCorePanesManager.kPanes().showWebViewErrorAlert();
        }

        // 1) Update secure mode, if preferences enabled.
        if (!(this instanceof MainActivity)) {
            // FLAG_SECURE keeps the window out of screenshots and recent-apps previews;
            // MainActivity is skipped, so its window flags are left as they are.
            if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_PROTECT_APP_ACCESS)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // Secure mode.
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); // Disable.
            }
        }

        // 2) Hide the app bar, when needed
        if (shouldHideAppBar() && getSupportActionBar() != null) {
            // Since usesAppBar returns false by default, the action bar is hidden unless a
            // subclass overrides it to return true.
            getSupportActionBar().hide();
        }

        // 3) Notify the panes manager
        CanaryCorePanesManager.kPanes().onResume(this);

        // 4) Update or take actions on any updates
        if (onResumeActions.isEmpty() == false) {

            // A) Run through all the actions
            for (OnResumeAction block : onResumeActions) {
                // Each queued action runs once and the queue is then cleared, so an action that
                // must run on later resumes has to be queued again.
                block.call();
            }

            onResumeActions.clear();
        }

        // 5) Check the auth state
        checkAuth();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a string so validateProcess can compare it with the pid of the process that
        // restores the activity.
        outState.putString(PID, String.valueOf(android.os.Process.myPid()));
    }

    public void setToolBarTitle(String value) {
        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.collapsingToolbar);

        // Screens without a collapsing toolbar ignore the title.
        if (toolbarLayout != null) {
            toolbarLayout.setTitle(value);
        }
    }

    public boolean shouldHideAppBar() {
        return usesAppBar() == false;
    }

    /**
     * Shown through the dialog manager's queue, not directly.
     */
    public void showDialog(Dialog dialog) {
        if (dialog != null) {
            CCDialogHelper dialogHelper = new CCDialogHelper(this, dialog);
            CanaryCoreAlertDialogManager.kDialog().showDialog(dialogHelper);
        }
    }

    public void showDialogHelper(Dialog dialog) {
        if (dialog != null) {
            CCDialogHelper dialogHelper = new CCDialogHelper(this, dialog);
            // Shown at once, outside the dialog manager's queue.
            dialogHelper.show();
        }
    }

    public CCDialogHelper showProgressDialog(ProgressDialog dialog) {
        // Only wraps the dialog; the caller decides when to show it.
        return new CCDialogHelper(this, dialog);
    }

    public Fragment topNavigationFragment() {
        // Starts from the last fragment of the support fragment manager.
        return topNavigationFragment(CCNullSafety.safeLastObject(getSupportFragmentManager().getFragments()));
    }

    public Fragment topNavigationFragment(Fragment topFragment) {
        // Handle nested navigation.
        if (topFragment instanceof NavHostFragment) {
            // Follows nested NavHostFragments through the last child of each; for example NavHost,
            // then a nested NavHost, then an inbox fragment, yields the inbox fragment.
            List<Fragment> fragments = topFragment.getChildFragmentManager().getFragments();
            topFragment = topNavigationFragment(fragments.get(fragments.size() - 1));
        }
        return topFragment;
    }

    public Fragment topVisibleFragment() {

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        int count = fragments.size() - 1;
        // Scans from the most recently added fragment down; for example, with a visible list
        // fragment and a hidden detail fragment added after it, the list fragment is returned. If
        // none is visible, the result of CCNullSafety.getList for the last index is returned.
        for (int i = count; i >= 0; i--) {
            Fragment temp = fragments.get(i);
            if (temp.isVisible()) {
                return temp;
            }
        }

        // By default
        return CCNullSafety.getList(fragments, count);
    }

    public boolean usesAppBar() {
        // This default makes shouldHideAppBar true, so the action bar is hidden on each resume.
        return false;
    }

    private void validateProcess(@NonNull Bundle savedInstanceState) {
        // A saved pid of "4120" with a current pid of 5307 resets the core, while a matching pid
        // leaves everything in place.
        if (!String.valueOf(android.os.Process.myPid()).equals(savedInstanceState.getString(PID))) {
            CanaryCoreStartupManager.kStartup().resetCore();
        }
    }
}
