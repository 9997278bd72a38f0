/*
 * One contact row in the invite-friends list, with a button that reflects and changes that
 * contact's referral state. updateWithContact stores the contact, fills the avatar, name and
 * mailbox, and styles the button. Pressing the button starts an invite and swaps the button for a
 * spinner. When the invite call finishes, refreshInviteButton runs on the main thread and restyles
 * from the referral and accounts managers. updatewithCCInvites instead shows an existing invite's
 * status as the button label.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import async.Executor;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderInviteFriendBinding;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreReferralManager;

import objects.CCContact;
import objects.CCInviteObject;
import objects.CCNullSafety;

import org.apache.commons.lang3.StringUtils;

/**
 * ViewHolder created for invite friend to hold layout
 */
public class InviteFriendViewHolder extends RecyclerView.ViewHolder {

    ViewHolderInviteFriendBinding outlets;
    /**
     * Set only by updateWithContact. didPressInviteButton and refreshInviteButton read its
     * mailbox, so they need a prior bind.
     */
    private CCContact contact;

    public InviteFriendViewHolder(@NonNull View itemView) {
        super(itemView);
        outlets = ViewHolderInviteFriendBinding.bind(itemView);
    }

    /**
     * Hide button and display circular progress.
     * Handles the functionality when invite button is clicked.
     */
    public void didPressInviteButton() {
        // The button is hidden before the request so it cannot be pressed again while the invite
        // runs.
        outlets.inviteButton.setVisibility(View.INVISIBLE);
        outlets.progress.setVisibility(View.VISIBLE);

        // The callback ignores the result and re-reads state from the managers, so the button
        // shows whatever they now report.
        CanaryCoreReferralManager.kRefer().inviteMailbox(contact.mailbox(),
                result -> Executor.executeOnMainThread(() -> refreshInviteButton()));
    }

    /**
     * Invite button is refreshed based on the invite status
     */
    public void refreshInviteButton() {
        outlets.progress.setVisibility(View.GONE);
        outlets.inviteButton.setVisibility(View.VISIBLE);

        // Checks run in order: already invited, then already an added account, then an invite in
        // progress, else invitable. A mailbox that is both invited and added therefore shows
        // "Invited".
        if (CanaryCoreReferralManager.kRefer().isMailBoxInvited(contact.mailbox())) {
            outlets.inviteButton.setBackgroundColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.grayIconColor));
            outlets.inviteButton.setText("Invited");
            outlets.inviteButton.setEnabled(false);
        } else if (CanaryCoreAccountsManager.kAccounts().accountForUsername(contact.mailbox()) != null) {
            outlets.inviteButton.setBackgroundColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.grayIconColor));
            outlets.inviteButton.setText("Added");
            outlets.inviteButton.setEnabled(false);
        } else if (CanaryCoreReferralManager.kRefer().isMailBoxInviting(contact.mailbox())) {
            // While an invite is still running, the spinner stays in place of the button. This
            // also covers a rebind in the middle of a request.
            outlets.progress.setVisibility(View.VISIBLE);
            outlets.inviteButton.setVisibility(View.INVISIBLE);
            outlets.inviteButton.setEnabled(false);
        } else {
            outlets.inviteButton.setBackgroundColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.colorPrimary));
            outlets.inviteButton.setEnabled(true);
            outlets.inviteButton.setText("Invite");
        }
    }

    /**
     * Updates the view holder based on the CCContact details.
     * @param contact contact to show
     */
    public void updateWithContact(CCContact contact) {
        if(contact == null) {
            return;
        }

        this.contact = contact;

        outlets.avatar.updateWithContact(contact, CanaryCoreContextManager.kApplicationContext());
        // Falls back to the full name when the display name is null or empty.
        outlets.displayName.setText(!CCNullSafety.nullOrEmpty(this.contact.displayName()) ? contact.displayName() : contact.fullName());

        outlets.mailbox.setText(this.contact.mailbox() != null ? this.contact.mailbox().toLowerCase() : "");

        this.refreshInviteButton();
        // Goes through didPressInviteButton so the click uses the contact stored on this holder.
        outlets.inviteButton.setOnClickListener(v -> InviteFriendViewHolder.this.didPressInviteButton());
    }


    /**
     * Updates the view holder view based on the CCInvite object.
     *
     * @param invites invite to show
     */
    public void updatewithCCInvites(CCInviteObject invites) {
        if (invites == null) return;
        // The status string is capitalized for the label, so "accepted" shows as "Accepted".
        outlets.inviteButton.setText(StringUtils.capitalize(invites.getInviteStatus()));
        // Only "accepted" gets green; every other status is gray.
        if (invites.getInviteStatus().equals("accepted")) {
            outlets.inviteButton.setBackgroundColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.systemGreenColor));
        } else {
            outlets.inviteButton.setBackgroundColor(CanaryCoreContextManager.kApplicationContext().getColor(R.color.grayIconColor));
        }

        CCContact contact = CanaryCoreContactManager.kContacts().contactForMailbox(invites.getMailbox());
        // With no known contact, the raw mailbox is shown as the name.
        if (contact != null)
            outlets.displayName.setText(contact.displayName());
        else
            outlets.displayName.setText(invites.getMailbox());

        outlets.mailbox.setText(invites.getMailbox());
        // The contact passed here may be null when the mailbox has no contact.
        outlets.avatar.updateWithContact(contact, CanaryCoreContextManager.kApplicationContext());


    }
}
