/*
 * Footer card for a feature, with a "Try Now" button, a cropped mockup image and a looping feature
 * video. The constructor reads the package name and crops the mockup inside the current-activity
 * callback. updateWithFeature stores the feature and uses that package name to find the video
 * among the app's raw resources. didPressTryNow reads the stored feature, so updateWithFeature
 * must run before the button is pressed.
 */
package io.dallelin.android.holders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.activities.MailListActivity;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.databinding.ViewHolderFeatureFooterBinding;

import managers.CanaryCoreFeatureManager;

import objects.CCFeature;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class FeatureFooterViewHolder extends RecyclerView.ViewHolder {
    /**
     * The feature set by updateWithFeature. didPressTryNow maps its type to an action key.
     */
    private CCFeature feature;


    /**
     * Set inside the current-activity callback and used to build the video resource URI.
     */
    private String packageName;


    private ViewHolderFeatureFooterBinding outlets;


    public FeatureFooterViewHolder(View itemView) {
        super(itemView);


        // Outlets
        outlets = ViewHolderFeatureFooterBinding.bind(itemView);

        // Text
        outlets.tryNow.setText(CCLocalizationManager.STR(R.string.Try_Now));


        // ONCLICK
        outlets.tryNow.setOnClickListener(view -> didPressTryNow());


        // Screenshot
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {
            // Package Name
            packageName = activity.getPackageName();


            // Ad Mockup
            Bitmap bmpOriWithAlpha = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mockup_dark);

            // The crop keeps the full width and the top half minus 120 px. A 2000 px tall image
            // gives 1000 − 120 = 880 rows from the top. The height must stay positive for
            // createBitmap, so the source must be taller than 240 px.
            int cropWidth = bmpOriWithAlpha.getWidth();

            double d = 0.5;
            int cropHeight = (int) (bmpOriWithAlpha.getHeight() * d);
            cropHeight -= 120;

            Bitmap croppedBitmap = Bitmap.createBitmap(bmpOriWithAlpha, 0, 0, cropWidth, cropHeight);
            outlets.mockup.setImageBitmap(croppedBitmap);
        });
    }


    /**
     * On Preferences, MailListActivity is brought up while Preferences is kept, and the action
     * runs in the callback once it is there. Anywhere else, the panes pop back to the root
     * fragment first and the action runs straight away.
     */
    public void didPressTryNow() {


        // Tapped Feature
        String key = CanaryCoreFeatureManager.kFeatures().actionForFeature(feature.type);


        // Current Activity is Preferences
        if (CanaryCorePanesManager.kPanes().getCurrentActivity() instanceof PreferencesActivity) {


            // Opens MailList while keeping Preferences
            CanaryCorePanesManager.kPanes().ensureActivity(MailListActivity.class, () -> CCAnalyticsManager.kAnalytics().handleAction(key));
        } else {


            // Pop MailList
            CanaryCorePanesManager.kPanes().popBackToRootFragment();


            // Handle
            CCAnalyticsManager.kAnalytics().handleAction(key);
        }
    }


    public void updateWithFeature(CCFeature feature) {


        // Set
        this.feature = feature;


        // Video
        String name = CanaryCoreFeatureManager.kFeatures().videoForFeature(feature.type);
        // Plays a video only when the feature has a non-empty name. It is then loaded from the raw
        // resource with that name lowercased, so "Snooze" maps to "snooze".
        if (name != null && !name.isEmpty()) {


            // URI
            Uri uri = Uri.parse("android.resource://" + packageName + "/raw/" + name.toLowerCase());


            // Set
            outlets.videoView.setVideoURI(uri);


            // OnPrepared
            outlets.videoView.setOnPreparedListener(mp -> {


                // Loop
                mp.setLooping(true);
            });


            // Start
            outlets.videoView.requestFocus();
            // Looping is turned on in the prepared listener, so the clip repeats once playback
            // starts here.
            outlets.videoView.start();
        }
    }
}
