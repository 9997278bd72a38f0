/*
 * Onboarding step that asks whether to use server push notifications and shows a mockup image.
 * Allow and Deny both store KEY_PREFS_USE_SERVER_NOTIFS, revalidate notifications and finish
 * onboarding, and differ only in the value stored.
 */
package io.dallelin.android.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentPushNotificationRequestBinding;

import managers.CanaryCoreThemeManager;
import managers.preferences.CanaryCorePreferencesManager;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCNotificationsManager;

public class PushNotificationRequestFragment extends CCFragment {
    FragmentPushNotificationRequestBinding outlets;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.outlets = FragmentPushNotificationRequestBinding.inflate(inflater, container, false);
        
        // The mockup is set only when a current activity is available. Dark mode picks the dark
        // image, otherwise the light one is used.
        CanaryCorePanesManager.kPanes().withCurrentActivity(
                activity -> {
                    int drawableId = CanaryCoreThemeManager.kTheme().isDarkMode()
                            ? R.drawable.pn
                            : R.drawable.pnlight;
                    
                    Bitmap imageBitmap = BitmapFactory.decodeResource(activity.getResources(), drawableId);
                    // Copies the whole decoded bitmap, from (0,0) at its full width and height,
                    // into a new bitmap for the image view.
                    Bitmap imageBitmapNew = Bitmap.createBitmap(
                            imageBitmap, 0, 0,
                            imageBitmap.getWidth(), imageBitmap.getHeight()
                    );

                    this.outlets.mockup.setImageBitmap(imageBitmapNew);
                }
        );
        
        ConstraintLayout root = outlets.getRoot();
        
        // The deny button is made visible and the welcome text cleared, so this layout shows a
        // two-choice prompt.
        this.outlets.denyBtn.setVisibility(View.VISIBLE);
        this.outlets.WelcomeText.setText("");
        this.outlets.btnContinue.setText(CCLocalizationManager.STR(R.string.Allow));

        this.outlets.appDescription.setText(
                CCLocalizationManager.STR(R.string.push_notifications_info)
        );
            
        this.outlets.btnContinue.setOnClickListener(view -> {
            // The choice is stored before validateNotifications runs, so validation sees the new
            // value.
            CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS, true);
            CCNotificationsManager.kNotifier().validateNotifications();
            CanaryCorePanesManager.kPanes().finishOnboarding();
        });
        
        this.outlets.denyBtn.setOnClickListener(view -> {
            // Denying stores false and follows the same steps as Allow, so onboarding finishes
            // either way.
            CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_USE_SERVER_NOTIFS, false);
            CCNotificationsManager.kNotifier().validateNotifications();
            CanaryCorePanesManager.kPanes().finishOnboarding();
        });
        
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("PushNotificationRequestFragment", this.getContext());
    }
}
