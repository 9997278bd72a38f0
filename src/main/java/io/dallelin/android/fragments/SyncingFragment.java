/*
 * Shows progress while an account is imported from QR scan data passed in the "data" argument,
 * then moves on. onViewCreated starts importAccWithQRCode, which stores the parsed credentials,
 * runs the import on a background executor and handles its completion on the main thread. Success
 * waits one second and calls fetchSucceeded; failure pops back past the QR scanner. Every
 * navigation first checks that this fragment is still the current destination.
 */
package io.dallelin.android.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.fragment.NavHostFragment;

import async.DelayedExecutor;
import async.Executor;
import async.ParallelExecutor;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentSyncingBinding;

import java.util.concurrent.TimeUnit;

import managers.CanaryCoreFirestoreManager;
import managers.firebase.CanaryCoreFirebaseManager;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class SyncingFragment extends CCFragment {

    // ------------------------------------------------------------------------|
    // MARK: - Vars -
    // ------------------------------------------------------------------------|

    FragmentSyncingBinding outlets;

    // ------------------------------------------------------------------------|
    // MARK: - Navigation -
    // ------------------------------------------------------------------------|

    public void fetchSucceeded() {
        // Picks the next screen by whether the app may post notifications. Disabled leads to
        // NotificationRequestFragment and enabled to pushNotificationRequestFragment. Neither
        // happens if another destination is already showing.
        CanaryCoreFirestoreManager.kFirestore().validate();
        if(!NotificationManagerCompat.from(CanaryCoreContextManager.kApplicationContext()).areNotificationsEnabled()) {
            if (NavHostFragment.findNavController(this).getCurrentDestination().getLabel().equals("SyncingFragment"))
                navigate(R.id.NotificationRequestFragment);
        } else {
            if (NavHostFragment.findNavController(this).getCurrentDestination().getLabel().equals("SyncingFragment"))
                navigate(R.id.pushNotificationRequestFragment);
        }
    }

    public void importAccWithQRCode(String data) {
        // Expects data that contains "@" and ends with a value wrapped as "<...>". For example,
        // "user@host<abc>" yields "user" and "abc". Without "@", indexOf gives -1 and substring
        // throws. Without "<", the value becomes everything but the last character.
        String accountEmail = data.substring(0, data.indexOf("@"));
        String pwd = data.substring(data.indexOf("<") + 1, data.length() - 1);
        CanaryCoreFirestoreManager.kFirestore().updateCredentials(accountEmail, pwd);
        // Both managers get the new credentials before the import below starts.
        CanaryCoreFirebaseManager.kFirebase().updateCredentials();
        this.outlets.syncStatus.setText("In Progress");
        CanaryCorePanesManager.kPanes().withCurrentActivity(currentActivity -> ParallelExecutor.kAsync().executeAsync(() -> {
            CanaryCoreFirestoreManager.kFirestore().importWithCompletionBlock((success) -> {
                // All view changes made in the import completion run on the main thread.
                Executor.executeOnMainThread(() -> {
                    if (success) {
                        outlets.syncingImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                        outlets.syncStatus.setText("Done");
                        CCAnalyticsManager.kAnalytics().recordAddAccountEventForWelcomeFlowWithAccount("", true, "android");
                        // The one-second pause keeps the tinted icon and the Done text visible
                        // before moving on. The label checks in fetchSucceeded cover the user
                        // having left in the meantime.
                        DelayedExecutor.getInstance().executeDelayed(() -> Executor.executeOnMainThread(() -> {
                            fetchSucceeded();
                        }), 1, TimeUnit.SECONDS);
                    } else {
                        Toast.makeText(getContext(), CCLocalizationManager.STR(R.string.Please_scan_it_again), Toast.LENGTH_SHORT).show();
                        // popBackStack with inclusive true removes the QR scanner destination as
                        // well as everything above it.
                        if (NavHostFragment.findNavController(this).getCurrentDestination().getLabel().equals("SyncingFragment"))
                            NavHostFragment.findNavController(this).popBackStack(R.id.CCQRCodeScanner, true);
                    }

                });

            });
        }));
    }

    // ------------------------------------------------------------------------|
    // MARK: - Lifecycle -
    // ------------------------------------------------------------------------|

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = FragmentSyncingBinding.inflate(inflater, container, false);

        return outlets.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("SyncingFragment", getContext());
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        Spannable appName = new SpannableString("Setting Up");
        // The color span covers only "Setting Up". The text appended next keeps the view's default
        // styling.
        appName.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.textColor)), 0, appName.length(), 0);
        outlets.WelcomeText.setText(appName);
        outlets.WelcomeText.append(" \nCanary");
        // The import runs only when a non-null "data" string was passed. Otherwise the screen just
        // shows the heading.
        if(getArguments() != null && getArguments().getString("data" ) != null) {
            importAccWithQRCode(getArguments().getString("data"));
        }

    }
}
