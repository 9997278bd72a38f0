/*
 * Shows an onboarding screen that asks the user to allow notifications. onCreateView inflates the
 * binding, sets a mockup image chosen by theme, hides the deny button and clears the welcome text.
 * It also wires the continue button to a POST_NOTIFICATIONS permission request, whose result
 * either navigates onward or finishes onboarding. onResume reports the screen to analytics.
 */
package io.dallelin.android.fragments;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.fragment.NavHostFragment;

import core.managers.CanaryCorePanesManager;
import core.managers.CanaryCorePermissionsManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.FragmentPushNotificationRequestBinding;

import managers.CanaryCoreThemeManager;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class NotificationRequestFragment extends CCFragment 
{

    /**
     * Generated view binding, assigned in onCreateView and read by the image callback and the
     * button handlers, so those only work after inflation.
     */
    FragmentPushNotificationRequestBinding outlets;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Bindings
        outlets = FragmentPushNotificationRequestBinding.inflate( inflater, container, false );

        // Activity
        CanaryCorePanesManager.kPanes().withCurrentActivity( currentActivity -> {
            // Picks the dark or light mockup drawable so the preview matches the current theme
            // mode.
            int iconId = (CanaryCoreThemeManager.kTheme().isDarkMode() ? R.drawable.pn : R.drawable.pnlight );
            // Decodes with the Resources of the activity handed in by withCurrentActivity rather
            // than this fragment's own context.
            Bitmap mockup = BitmapFactory.decodeResource( currentActivity.getResources(), iconId );
            Bitmap mockupBitmap = Bitmap.createBitmap( mockup, 0, 0, mockup.getWidth(), mockup.getHeight() );
            outlets.mockup.setImageBitmap( mockupBitmap );
        } );
        ConstraintLayout root = outlets.getRoot();
        // Buttons
        outlets.denyBtn.setVisibility( View.GONE );
        outlets.WelcomeText.setText( "" );
        outlets.appDescription.setText( CCLocalizationManager.STR( R.string.Allow_notifications_to_get_notified_of_new_mail_instantly ) );
        outlets.btnContinue.setText( "Enable Notifications" );
        outlets.btnContinue.setOnClickListener( v -> {
            // The completion flag tells whether the permission was granted, and both outcomes
            // leave this screen.
            CanaryCorePermissionsManager.kPermissions().requestPermission( Manifest.permission.POST_NOTIFICATIONS, completion -> {

                // Check if we're enabled...if NOT, skip it
                if ( completion && NavHostFragment.findNavController( this ).getCurrentDestination().getLabel().equals("NotificationRequestFragment" ) ) {
                    // Advances only when the permission is granted and the nav controller still
                    // sits on the destination labelled NotificationRequestFragment. A denial, or
                    // any other current destination, ends onboarding instead.
                    navigate( R.id.pushNotificationRequestFragment );
                } else {
                    // Skip
                    CanaryCorePanesManager.kPanes().finishOnboarding();
                }

            });
        });

        // Return
        return root;

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The screen name is the same fixed string as the destination label checked in the
        // permission callback.
        CCAnalyticsManager.kAnalytics().trackScreen( "NotificationRequestFragment", getContext() );
    }

}
