package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.ViewHolderInviteFriendTableBinding;

/**
 * Invite-friend row whose button opens the invite flow from the panes manager.
 */
public class InviteFriendTableViewHolder extends RecyclerView.ViewHolder{
    public ViewHolderInviteFriendTableBinding outlets;

    public InviteFriendTableViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderInviteFriendTableBinding.bind(itemView);
    }

    public void update() {

        // Set on each update, so a recycled row keeps one listener.
        outlets.btnInvite.setOnClickListener(v -> {
            CanaryCorePanesManager.kPanes().inviteFriend();
        });

    }
}
