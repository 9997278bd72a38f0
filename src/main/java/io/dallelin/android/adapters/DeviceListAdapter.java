/*
 * Lists the devices tied to a purchase, one row each with an icon chosen from the device's icon
 * key, its names, and either a this-device label or its location and last-seen time. The device ID
 * stored in preferences, read once at construction, marks the current device. Tapping an active
 * device asks for confirmation, then either signs out locally for the current device or
 * deregisters the other device and refreshes purchases; both paths post the notification that
 * dismisses the device list. The adapter keeps the caller's list by reference, and updateData
 * refills that same list.
 */
package io.dallelin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import com.google.android.material.divider.MaterialDivider;

import io.dallelin.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCPurchaseDevice;

import shared.CCLocalizationManager;
import shared.CCPurchaseManager;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    private final Context                  context;
    private final List<CCPurchaseDevice> devices;
    /**
     * Read once at construction, so a later change to the stored device ID is not seen until a new
     * adapter is built.
     */
    private final String                   crrDeviceID;

    public DeviceListAdapter(Context context, List<CCPurchaseDevice> devices) {
        this.crrDeviceID = CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_DEVICE_ID);
        this.context = context;
        // The list is stored by reference, so updateData's clear and addAll change the caller's
        // list and require it to be mutable.
        this.devices = devices;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
        return new DeviceViewHolder(view);
    }

    /**
     * Only the four listed keys get their own drawable; any other value falls back to the
     * b_macbook drawable.
     */
    public int getImageResource(String device) {

        if (device.equals("b-ios")) {
            return R.drawable.b_ios;
        }
        else if (device.equals("b-ipad")) {
            return R.drawable.b_ipad;
        }
        else if (device.equals("b-imac")) {
            return R.drawable.b_imac;
        }
        else if (device.equals("b-android")) {
            return R.drawable.b_android;
        }
        else {
            return R.drawable.b_macbook;
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        CCPurchaseDevice device = devices.get(position);

        // Only the last row hides its divider. The VISIBLE branch is needed because recycled
        // holders may carry the hidden state from an earlier last row.
        if(position == devices.size()-1){
            holder.divider.setVisibility(View.GONE);
        }else{
            holder.divider.setVisibility(View.VISIBLE);
        }

        holder.avatarImageView.setImageResource(getImageResource(device.icon()));
        holder.usernameTextView.setText(device.displayName() + " | " + device.name);

        if (crrDeviceID.equals(device.deviceId)) {
            holder.lastSeenTextView.setText(CCLocalizationManager.STR(R.string.This_Device));
        } else {
            // A null location or the literal text "null" gives no prefix; otherwise the location
            // is followed by " | ".
            String location = (device.location == null || device.location.equals("null")) ? "" : device.location + " | ";
            // lastSeen is passed to Date as epoch milliseconds, and the localized "ago" is
            // appended after a space.
            holder.lastSeenTextView.setText(location + CanaryCoreUtilitiesManager.kUtils().readDescription(new Date(device.lastSeen)) + " " + CCLocalizationManager.STR(R.string.ago));
        }

        holder.itemView.setOnClickListener(v -> {
            // Taps on inactive devices do nothing.
            if (device.isActive) {
                CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(R.string.Sign_Out), CCLocalizationManager.STR(R.string.Sign_Out_Confirmation) + " " + device.name, CCLocalizationManager.STR(R.string.Sign_Out), CCLocalizationManager.STR(R.string.Cancel), () -> {
                    // The current device is signed out locally and the list is dismissed at once.
                    if(crrDeviceID.equals(device.deviceId)){
                        // disable purchase search before signing out this device
                        CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_DISABLE_PURCHASE_SEARCH, true);
                        CCPurchaseManager.kPurchase().signOut();
                        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationDismissDeviceList, null);
                    }else{
                        // Another device is deregistered, then purchases are fetched again and the
                        // receipt is rechecked. The callback ignores purchases, error and success,
                        // so the list is dismissed whatever the outcome.
                        CCPurchaseManager.kPurchase().deregisterDevice(device.deviceId, () -> CCPurchaseManager.kPurchase().serverPurchaseWithCompletion((purchases, error, success) -> {
                            CCPurchaseManager.kPurchase().checkReceipt();
                            // dismiss the device list
                            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationDismissDeviceList, null);
                        }));
                    }
                }, () -> {
                    // do nothing
                });
            }
        });
    }

    /**
     * Caches the row's views once per holder so that binding does no lookups.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final ImageView       avatarImageView;
        private final TextView        usernameTextView;
        private final TextView        lastSeenTextView;
        private final MaterialDivider divider;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarImageView  = itemView.findViewById(R.id.avatarImageView);
            usernameTextView = itemView.findViewById(R.id.username);
            lastSeenTextView = itemView.findViewById(R.id.last_seen);
            divider          = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * The shared list is replaced on the calling thread, and only the change notification is
     * posted to the main thread.
     */
    public void updateData(ArrayList<CCPurchaseDevice> newDevices) {
        devices.clear();
        devices.addAll(newDevices);
        Executor.executeOnMainThread(this::notifyDataSetChanged);
    }
}
