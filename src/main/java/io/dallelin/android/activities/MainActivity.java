/*
 * Start-up activity that registers itself as the root activity, runs the startup manager, passes
 * the launch intent to the panes manager and shows a logo chosen from the theme's icon type and
 * dark mode. Each launch intent and each new intent is also checked for a Firebase dynamic link.
 * Referral links pass their invited_id to the referral manager. Other links with a key parameter,
 * split into an organization key and an email, update the enterprise manager on a background
 * executor.
 */
package io.dallelin.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import async.ParallelExecutor;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ActivityMainBinding;
import io.dallelin.android.objects.CCActivity;

import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreReferralManager;
import managers.CanaryCoreStartupManager;
import managers.CanaryCoreThemeManager;

public class MainActivity extends CCActivity {

    ActivityMainBinding outlets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.outlets = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(this.outlets.getRoot());

        CanaryCorePanesManager.kPanes().setRootActivity(this);
        CanaryCoreStartupManager.kStartup().start(true);

        if (this.getIntent() != null) {
            CanaryCorePanesManager.kPanes().setAppIntent(this.getIntent());
        }

        checkDeepLinkData(this.getIntent());
        // Icon types 0 and 1 select fixed logos; any other value picks the dark or light logo to
        // match the current mode.
        final int iconType = CanaryCoreThemeManager.kTheme().iconType();
        if (iconType == 0) {
            this.outlets.imageView.setImageResource(R.drawable.g_canary);
        } else if (iconType == 1) {
            this.outlets.imageView.setImageResource(R.drawable.a_canary);
        } else {
            if (CanaryCoreThemeManager.kTheme().isDarkMode()) {
                this.outlets.imageView.setImageResource(R.drawable.canary_logo_dark);
            } else {
                this.outlets.imageView.setImageResource(R.drawable.canary_logo_light);
            }
        }
    }

    private void checkDeepLinkData(Intent intent) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(data -> {
                    Log.d("DynamicLinks", "Got Dynamic link data!");
                    Uri deepLink = null;
                    if (data != null) {
                        deepLink = data.getLink();
                    }
                    if (deepLink == null) {
                        return;
                    }
                    // Referral detection is a plain prefix match on the full link text.
                    if (deepLink.toString().startsWith("https://install.app.example/refer?invited_id=")) {
                        handleLinkForReferral(deepLink);
                    } else {
                        Log.d("DynamicLinks", "Got Dynamic link data!");
                        String registrationToken = deepLink.getQueryParameter("key");
                        if (registrationToken != null) {
                            // Example: "x_y" splits into two parts, organization key x and email
                            // y; "x" gives 1 part and "x_y_z" gives 3, so both are ignored.
                            String [] info = registrationToken.split("_");
                            if (info != null && info.length == 2) {
                                String organizationKey = info[0];
                                String email = info[1];
                                // The enterprise update runs on the parallel executor rather than
                                // on the listener's thread.
                                ParallelExecutor.kAsync().executeAsync(() -> CanaryCoreEnterpriseManager.kEnterprise().updateWithEmail(organizationKey, email));
                            }
                        }
                    }
                });
    }

    /**
     * Returns true only when the link carries an invited_id parameter, after handing that value to
     * the referral manager.
     */
    private boolean handleLinkForReferral(Uri deeplink) {
        if (deeplink != null) {
            String invited_id = deeplink.getQueryParameter("invited_id");
            if (invited_id != null) {
                CanaryCoreReferralManager.kRefer().updateWithInviteID(invited_id);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A reused instance restarts startup and replaces the stored app intent before checking
        // the new intent for a dynamic link.
        super.onNewIntent(intent);

        CanaryCoreStartupManager.kStartup().start(true);
        CanaryCorePanesManager.kPanes().setAppIntent(intent);
        checkDeepLinkData(intent);
    }
}
