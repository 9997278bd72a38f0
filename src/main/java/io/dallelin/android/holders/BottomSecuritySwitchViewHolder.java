/*
 * Binds one switch row of the compose screen's bottom security sheet from a
 * CCPreferenceSwitchOption, choosing behaviour by its pref key. Encrypt and sign rows mirror the
 * fragment's pgpState and are greyed out and unchecked when their button flag is off. The crypt
 * row toggles the fragment's isCanaryCryptActive directly. Encrypt and sign taps call the supplied
 * blocks and then the refresh runnable, so setRunnableRefresh must be called before the user can
 * tap.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.dallelin.android.adapters.BottomSecurityAdapter;
import io.dallelin.android.databinding.ViewHolderBottomSecuritySwitchBinding;
import io.dallelin.android.fragments.ComposeFragment;
import io.dallelin.android.fragments.blocks.CCEncryptionSwitchedBlock;
import io.dallelin.android.fragments.blocks.CCSignSwitchedBlock;
import io.dallelin.android.objects.CCPreferenceSwitchOption;

import managers.pgp.CanaryCorePGPManager;

public class BottomSecuritySwitchViewHolder extends RecyclerView.ViewHolder {
    public ViewHolderBottomSecuritySwitchBinding outlets;
    ComposeFragment composeFragment;

    CCSignSwitchedBlock signSwitchedBlock;
    CCEncryptionSwitchedBlock encryptionSwitchedBlock;
    Runnable refresh;

    /**
     * Stored from the constructor; no method shown here reads it.
     */
    int viewType;

    public BottomSecuritySwitchViewHolder(View itemView, ComposeFragment composeFragment, CCEncryptionSwitchedBlock encryptionSwitchedBlock, CCSignSwitchedBlock signSwitchedBlock, int viewType) {
        super(itemView);

        this.outlets = ViewHolderBottomSecuritySwitchBinding.bind(itemView);

        this.composeFragment = composeFragment;
        this.encryptionSwitchedBlock = encryptionSwitchedBlock;
        this.signSwitchedBlock = signSwitchedBlock;
        this.viewType = viewType;
    }

    public void setRunnableRefresh(Runnable r) {
        this.refresh = r;
    }

    public void updatewithItem(CCPreferenceSwitchOption item) {
        this.outlets.textTitle.setVisibility(View.VISIBLE);
        this.outlets.Switch.setVisibility(View.VISIBLE);

        SwitchCompat switchItem = this.outlets.Switch;
        this.outlets.textTitle.setText(item.name);;

        // Checked is set first from encryptActive and then forced false when encryptionButtonOn is
        // false. Example: active true with button off leaves the row unchecked and disabled.
        if(item.pref.equals(BottomSecurityAdapter.kEncryptPref)) {
            if(composeFragment != null) {
                boolean encryptionState = this.composeFragment.pgpState.encryptActive;
                switchItem.setChecked(encryptionState);
                switchItem.setEnabled(true);

                this.outlets.textTitle.setEnabled(true);

                if(!this.composeFragment.pgpState.encryptionButtonOn) {
                    switchItem.setChecked(false);
                    this.outlets.textTitle.setEnabled(false);
                    switchItem.setEnabled(false);
                }
            }
        } else if (item.pref.equals(BottomSecurityAdapter.kSignPref)) {
            boolean encryptionState = this.composeFragment.pgpState.signActive;
            switchItem.setChecked(encryptionState);
            switchItem.setEnabled(true);

            this.outlets.textTitle.setEnabled(true);

            if(!this.composeFragment.pgpState.signatureButtonOn) {
                switchItem.setChecked(false);
                this.outlets.textTitle.setEnabled(false);
                switchItem.setEnabled(false);
            }
        } else if (item.pref.equals(BottomSecurityAdapter.kCryptEncryptPref)) {
            switchItem.setChecked(this.composeFragment.isCanaryCryptActive);

            switchItem.setOnClickListener(v -> {
                // The flag is flipped in place and the toolbar is redrawn; the switch's own
                // checked state comes from the user's tap.
                this.composeFragment.isCanaryCryptActive = !this.composeFragment.isCanaryCryptActive;
                composeFragment.updateToolbarItems();
            });
        }

        // With a PGP manager state of 0, encrypt and sign rows are drawn but this bind attaches no
        // click handler to them.
        if(CanaryCorePGPManager.kPGP().pgpState() == 0) return;

        if (item.pref.equals(BottomSecurityAdapter.kEncryptPref)) {
            switchItem.setOnClickListener(v -> {
                // The block changes the compose PGP state; refresh then lets the list rebind so
                // the switches reread it.
                encryptionSwitchedBlock.call();
                refresh.run();
            });
        }else if (item.pref.equals(BottomSecurityAdapter.kSignPref)) {
            switchItem.setOnClickListener(v -> {
                signSwitchedBlock.call();
                refresh.run();
            });
        }
    }


}
