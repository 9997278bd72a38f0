/*
 * Bottom sheet listing the devices held by the purchase manager, with a warning header when the
 * device limit popup has been shown. The constructor registers two notification observers. One
 * dismisses the sheet. The other reloads the device list into the adapter on the main thread. Both
 * are removed by notification name when the sheet is dismissed.
 */
package io.dallelin.android.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.dallelin.android.R;
import io.dallelin.android.adapters.DeviceListAdapter;
import io.dallelin.android.databinding.FragmentDeviceListBinding;

import java.util.ArrayList;

import managers.CanaryCoreNotificationService;
import managers.CanaryCoreThemeManager;

import objects.CCPurchaseDevice;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

public class DeviceListFragment extends BottomSheetDialogFragment {

    FragmentDeviceListBinding outlets;
    DeviceListAdapter adapter;

    /**
     * Observers are added at construction rather than in a lifecycle callback, so they are active
     * from creation until onDismiss.
     */
    public DeviceListFragment() {

        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationDismissDeviceList, (observable, object) -> {
            this.dismiss();
        });

        // Reads the current device list again and hands it to the adapter created in onCreateView.
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.kNotificationUpdateDeviceList, (observable, object) -> {
            Executor.executeOnMainThread(() -> {
                final ArrayList<CCPurchaseDevice> devices = CCPurchaseManager.kPurchase().devices();
                adapter.updateData(devices);
            });
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        outlets = FragmentDeviceListBinding.inflate(inflater, container, false);
        View content = outlets.getRoot();

        // The flag chooses between the device-limit title with its warning visible and the plain
        // Devices title with the warning removed from the layout.
        if (CCPurchaseManager.kPurchase().getShownDeviceLimitPopup()) {
            outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Device_Limit_Reached));
            outlets.deviceLimitWarning.setVisibility(View.VISIBLE);
        } else {
            outlets.toolbar.setTitle(CCLocalizationManager.STR(R.string.Devices));
            outlets.deviceLimitWarning.setVisibility(View.GONE);
        }

        outlets.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        CanaryCoreThemeManager.kTheme().applyThemeForToolbar(this.getContext(), outlets.toolbar);
        outlets.toolbar.setNavigationOnClickListener((View v) -> {
            dismiss();
        });

        RecyclerView recyclerView = outlets.recyclerView;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The list shown at first; later changes arrive through the update notification.
        final ArrayList<CCPurchaseDevice> devices = CCPurchaseManager.kPurchase().devices();
        this.adapter = new DeviceListAdapter(getContext(), devices);
        recyclerView.setAdapter(adapter);

        // On API 30 (R) and below the background color is set on the layout directly; on newer
        // releases the bottom-sheet dialog style is applied instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            outlets.parentLayout.setBackgroundResource(R.color.colorBottomSheetBackground);
        } else {
            setStyle(STYLE_NORMAL, R.style.GetPro_BottomSheetDialog);
        }

        return content;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removes observers by notification name, pairing with the two registrations in the
        // constructor.
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationDismissDeviceList);
        CanaryCoreNotificationService.kNotifications().removeAllObserver(CanaryCoreNotificationService.kNotificationUpdateDeviceList);
    }

    @Override
    public void onResume() {
        super.onResume();
        CCAnalyticsManager.kAnalytics().trackScreen("DeviceListFragment", getContext());
    }
}
