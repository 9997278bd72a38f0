/*
 * Shows the Canary Pro upsell as a full-height bottom sheet. onCreate subscribes to purchase-state
 * notifications, and onCreateView fills in the price button, the title and the feature list.
 * onViewCreated stretches the layout and expands the sheet once it appears. Tapping buy opens the
 * premium pane and dismisses; tapping the trial text only dismisses. onDismiss unsubscribes and
 * posts a fragment-state notification so other listeners can react to the sheet closing.
 */
package io.dallelin.android.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import async.Executor;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.adapters.GetProAdapter;
import io.dallelin.android.databinding.GetProBottomFragmentBinding;

import java.util.Observer;

import managers.CanaryCoreNotificationService;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

public class GetProDialogFragment extends BottomSheetDialogFragment {
    GetProBottomFragmentBinding outlets;

    GetProAdapter adapter;
    Observer observer;

    /**
     * Whatever the purchase state, this resets the sheet to its idle look, with the buy button
     * shown and progress hidden; it runs when the view is built and after each purchase-state
     * notification.
     */
    private void validate() {

        // Toggle display state
        outlets.buyCanary.setVisibility(View.VISIBLE);
        outlets.buyProgress.setVisibility(View.GONE);

    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback moves to the main thread before validate touches any views.
        observer = ( object, updated ) -> Executor.executeOnMainThread(() -> {
            validate();
        });

        // Registered here and removed only in onDismiss, so the subscription spans the dialog's
        // whole life until it is dismissed.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        outlets = GetProBottomFragmentBinding.inflate(inflater, container, false);
        View rootView = outlets.getRoot();

        outlets.buyCanary.setText(CCPurchaseManager.kPurchase().localizedGetProPrice());

        adapter = new GetProAdapter(CanaryCoreContextManager.kApplicationContext());


        // Only the three characters of "Get" carry the text-color span; the second line is
        // appended after the span's end.
        final Spannable spannableString = new SpannableString("Get");
        spannableString.setSpan(new ForegroundColorSpan( getContext().getColor(R.color.textColor)), 0, spannableString.length(), 0);
        outlets.WelcomeText.setText(spannableString);
        outlets.WelcomeText.append("\nCanary Pro");

        outlets.recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        outlets.recyclerView.setAdapter(adapter);
        outlets.trialText.setText(CCLocalizationManager.STR(R.string.Or_try_free_for_7_days));

        outlets.buyCanary.setOnClickListener(view -> {
            CanaryCorePanesManager.kPanes().showPremiumPane();
            dismiss();
        });

        outlets.trialText.setOnClickListener(view -> dismiss());

        validate();

        // API 30 and below get a plain background color on the root layout; newer releases apply
        // the GetPro bottom-sheet style instead.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
        {
            outlets.parentLayout.setBackgroundResource(R.color.colorBackground);
        }
        else
        {
            setStyle(STYLE_NORMAL, R.style.GetPro_BottomSheetDialog);
        }


        return rootView;
    }

    /**
     * The purchase observer is removed first so this dialog stops reacting, then
     * kNotificationFragmentStateUpdated is posted with a null payload to tell observers the sheet
     * closed.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.kNotificationPurchaseStateUpdated, observer);
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        CCAnalyticsManager.kAnalytics().trackScreen("GetProDialogFragment", getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        //Set the height of the bottom sheet dialog to be of fullscreen
        try {
            View parentLayout = outlets.parentLayout;
            // Sets the height to the display height plus 100 pixels, so 2400 becomes 2500 and the
            // content is taller than the screen. If this throws, the sheet is dismissed instead of
            // being shown half laid out.
            parentLayout.getLayoutParams().height = view.getContext().getResources().getDisplayMetrics().heightPixels + 100;
        }
        catch(Exception e){
            dismiss();
            e.printStackTrace();
        }


        // The bottom sheet frame is looked up only once the dialog is shown, so expansion waits
        // for the show callback and then forces STATE_EXPANDED.
        getDialog().setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;

            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);//set to fullscreen
        });

    }
}
