/*
 * Celebration bottom sheet for a completed feature. It streams confetti along the top edge and
 * fills in the feature's name and icon when one was passed in. It shows overall feature progress
 * as a bar and a percentage. Discover More closes the sheet and opens feature discovery. The sheet
 * opens fully expanded, hides the action bar while visible inside PreferencesActivity, and posts a
 * fragment-state notification when dismissed.
 */
package io.dallelin.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import core.managers.CanaryCorePanesManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.databinding.FragmentFeatureCompletionFragmentBinding;
import io.dallelin.android.objects.CCActivity;

import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;

import nl.dionsegijn.konfetti.emitters.StreamEmitter;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import objects.CCFeature;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;

public class FeatureCompletionFragment extends BottomSheetDialogFragment {

    FragmentFeatureCompletionFragmentBinding outlets;
    CCFeature feature;

    /**
     * The no-argument form leaves feature null, so the name and icon keep their layout defaults.
     */
    public FeatureCompletionFragment() { }

    public FeatureCompletionFragment(CCFeature feature) {
        this.feature = feature;
    }

    /**
     * Resolves a color resource against this fragment's context, so the fragment must be attached.
     */
    private int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        outlets = FragmentFeatureCompletionFragmentBinding.inflate(inflater, container, false);
        View content = outlets.getRoot();
        content.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

        Display display = ((WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Screen width in pixels, used to stretch the confetti emitter past both edges.
        float width = display.getWidth();

        // The emitter spans x from 50 px left of the screen to 50 px past its right edge, at y =
        // -50 just above the top; a 1080 px wide screen gives -50 to 1130. Particles live up to
        // 10000 ms and fade out, and streamFor emits 50 per second with no end time.
        outlets.viewKonfetti.build()
                .addColors(getColor(R.color.systemOrangeColor), getColor(R.color.systemPinkColor), getColor(R.color.systemPurpleColor))
                .setDirection(180.0, 359.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(10000L)
                .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, width + 50f, -50f, -50f)
                .streamFor(50, StreamEmitter.INDEFINITE);

        if (feature != null) {
            outlets.featureName.setText(CCLocalizationManager.STR(feature.title));
            outlets.featureIcon.setImageDrawable(CCResourceManagerAndroid.getDrawableForID(feature.image.id));
        }

        outlets.progressTitle.setText(CCLocalizationManager.STR(R.string.App_Progress));
        // featureProgress is scaled to a percentage and truncated by the int cast; for example,
        // 0.456 becomes 45, and the bar and the label both show that number.
        int progress = (int)(CanaryCoreFeatureManager.kFeatures().featureProgress() * 100);
        outlets.progress.setProgress(progress);
        outlets.percentage.setText(progress + "%");

        outlets.goodJob.setText(CCLocalizationManager.STR(R.string.Good_Job));
        outlets.prePhrase.setText(CCLocalizationManager.STR(R.string.You_discovered));
        outlets.discoverMore.setText(CCLocalizationManager.STR(R.string.Discover_More));
        outlets.discoverMore.setOnClickListener(v -> {
            // Allows dismissal even after state has been saved, then asks the panes manager to
            // open feature discovery.
            this.dismissAllowingStateLoss();
            CanaryCorePanesManager.kPanes().showFeatureDiscovery(true);
        });

        // Forces the sheet into the expanded state once it is shown, instead of leaving it
        // collapsed.
        this.getDialog().setOnShowListener((DialogInterface dialog) -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(d.findViewById(R.id.design_bottom_sheet));
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return content;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Tells observers that fragment state changed after the sheet closes.
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Casts the host to CCActivity. The action bar is touched only when the host is
        // PreferencesActivity, and it is shown again when the sheet pauses.
        ActionBar actionBar = ((CCActivity) getActivity()).getSupportActionBar();
        if (actionBar != null && getActivity() instanceof PreferencesActivity) {
            actionBar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause by hiding the bar while the sheet is resumed.
        ActionBar actionBar = ((CCActivity) getActivity()).getSupportActionBar();
        if (actionBar != null && getActivity() instanceof PreferencesActivity) {
            actionBar.hide();
        }

        CCAnalyticsManager.kAnalytics().trackScreen("FeatureCompletionFragment", getContext());
    }
}
