/*
 * Bottom sheet that lists security options through BottomSecurityAdapter in one of two modes
 * chosen by viewType. Compose mode is built from a ComposeFragment and the encryption and sign
 * switch blocks; mode 1 shows SecureSend settings for a message view holder. Its inputs arrive
 * only through the two non-default constructors. While it shows inside PreferencesActivity it
 * hides the activity's action bar, and it shows the bar again on pause. When dismissed it posts a
 * fragment-state-updated notification.
 */
package io.dallelin.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.dallelin.android.activities.PreferencesActivity;
import io.dallelin.android.adapters.BottomSecurityAdapter;
import io.dallelin.android.databinding.BottomSecurityFragmentBinding;
import io.dallelin.android.fragments.blocks.CCEncryptionSwitchedBlock;
import io.dallelin.android.fragments.blocks.CCSignSwitchedBlock;
import io.dallelin.android.holders.ThreadMessageViewHolder;
import io.dallelin.android.objects.CCActivity;

import managers.CanaryCoreNotificationService;

import shared.CCAnalyticsManager;

public class BottomSecurityFragment extends BottomSheetDialogFragment {
    
    BottomSecurityFragmentBinding outlets;
    BottomSecurityAdapter adapter;
    
    /**
     * Set by the compose-mode constructor and handed to the adapter together with the two switch
     * blocks.
     */
    ComposeFragment composeFragment;
    CCEncryptionSwitchedBlock encryptionSwitchedBlock;
    CCSignSwitchedBlock signSwitchedBlock;
    
    /**
     * Set by the SecureSend-mode constructor and handed to the adapter in mode 1.
     */
    ThreadMessageViewHolder threadMessageViewHolder;
    // 0 shows the compose features, 1 the SecureSend settings.
    int viewType;
    boolean needsrefresh;
    /**
     * Leaves every field at its default, so viewType is 0 and the compose inputs are null.
     */
    public BottomSecurityFragment () {
        super();
    }
    public BottomSecurityFragment (ComposeFragment composeFragment, CCEncryptionSwitchedBlock encryptionSwitchedBlock, CCSignSwitchedBlock signSwitchedBlock, int viewType) {
        super();
        this.composeFragment = composeFragment;
        this.encryptionSwitchedBlock = encryptionSwitchedBlock;
        this.signSwitchedBlock = signSwitchedBlock;
        this.viewType = viewType;
        this.needsrefresh = false;
        
    }
    
    public BottomSecurityFragment (int viewType, ThreadMessageViewHolder threadMessageViewHolder) {
        super();
        this.viewType = viewType;
        this.threadMessageViewHolder = threadMessageViewHolder;
        this.needsrefresh = false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle state) {
        
        this.outlets = BottomSecurityFragmentBinding.inflate(inflater, parent, false);
        
        View view = this.outlets.getRoot();
        
        this.outlets.recyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
        
        // The adapter is built here, after inflation, from whichever set of constructor inputs
        // matches viewType.
        if(viewType == 0) {
            this.adapter = new BottomSecurityAdapter(composeFragment, encryptionSwitchedBlock, signSwitchedBlock, viewType);
        }else if (viewType == 1) {
            // Only mode 1 replaces the title text; compose mode keeps the layout's own title.
            this.outlets.textTitle.setText("SecureSend Settings");
            this.adapter = new BottomSecurityAdapter(1, threadMessageViewHolder);
        }
        this.outlets.recyclerview.setAdapter(this.adapter);
        
        // The adapter's data loads as soon as it is attached.
        this.refresh();
        
        return view;
        
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted after the sheet is dismissed so listeners see the state that the user's changes
        // produced.
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationFragmentStateUpdated, null);
    }
    
    @Override
    public void onPause () {
        
        super.onPause();
        
        // The host activity must be a CCActivity for this cast; the bar is touched only inside
        // PreferencesActivity.
        ActionBar actionBar = ((CCActivity) this.getActivity()).getSupportActionBar();
        
        if (actionBar != null && this.getActivity() instanceof PreferencesActivity) {
            
            actionBar.show();
        }
    }
    
    @Override
    public void onResume () {
        
        super.onResume();
        
        // Each resume rebinds the current rows, then refresh reloads the adapter's data once the
        // action bar is hidden.
        this.adapter.notifyDataSetChanged();
        
        ActionBar actionBar = ((CCActivity) this.getActivity()).getSupportActionBar();
        
        if (actionBar != null && this.getActivity() instanceof PreferencesActivity) {
            
            actionBar.hide();
        }
        this.refresh();
        CCAnalyticsManager.kAnalytics().trackScreen("BottomSecurityFragment", this.getContext());
    }
    
    @Override
    public void onViewCreated (View view, Bundle state) {
        
        super.onViewCreated(view, state);
        
        this.outlets.recyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
        this.outlets.recyclerview.setAdapter(this.adapter);
    }
    
    /**
     * Delegates to the adapter; used on creation and on every resume.
     */
    public void refresh () {
        
        this.adapter.refresh();
    }
}
