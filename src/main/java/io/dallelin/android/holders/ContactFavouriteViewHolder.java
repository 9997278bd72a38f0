/*
 * Binds a contact row with an avatar, name, lowercased mailbox and a favourite toggle. Pinned
 * state is read from the contact manager both when drawing and when tapped. Tapping the heart pins
 * or unpins the mailbox and swaps the icon at once, and tapping the row opens the contact.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderContactFavouriteBinding;

import managers.CanaryCoreContactManager;

import objects.CCContact;
import objects.CCNullSafety;

public class ContactFavouriteViewHolder extends RecyclerView.ViewHolder {
    ViewHolderContactFavouriteBinding outlets;

    CCContact contact;

    public ContactFavouriteViewHolder(View itemView) {
        super(itemView);

        this.outlets = ViewHolderContactFavouriteBinding.bind(itemView);
    }

    public void updateWithContact(CCContact contact) {
        // A null contact leaves the row exactly as it was last bound.
        if(contact == null) return;
        this.contact = contact;

        this.outlets.avatar.updateWithContact(this.contact, CanaryCoreContextManager.kApplicationContext());

        // Falls back to the full name when the display name is null or empty.
        this.outlets.displayName.setText((!CCNullSafety.nullOrEmpty(this.contact.displayName())) ? this.contact.displayName() : this.contact.fullName());
        // A null mailbox shows as an empty string; otherwise it is lowercased for display only,
        // and the original value is used for pin lookups.
        this.outlets.mailbox.setText((this.contact.mailbox() != null) ? this.contact.mailbox().toLowerCase() : "");

        if(CanaryCoreContactManager.kContacts().isPinnedMailbox(contact.mailbox())) {
            this.outlets.favouriteButton.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_round_favorite_24));
        } else {
            this.outlets.favouriteButton.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_round_favorite_border_24));
        }

        this.outlets.favouriteButton.setOnClickListener( v -> {
            // Pinned state is read again on each tap instead of being cached, so the toggle
            // follows any change made elsewhere since the bind.
            if(CanaryCoreContactManager.kContacts().isPinnedMailbox(contact.mailbox())) {
                CanaryCoreContactManager.kContacts().unpinMailbox(contact.mailbox());
                this.outlets.favouriteButton.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_round_favorite_border_24));
            } else {
                CanaryCoreContactManager.kContacts().pinMailbox(contact.mailbox());
                this.outlets.favouriteButton.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.ic_round_favorite_24));
            }
        });

        this.outlets.getRoot().setOnClickListener(v -> CanaryCorePanesManager.kPanes().showContact(contact));
    }
}
