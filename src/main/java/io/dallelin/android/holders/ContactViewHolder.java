/*
 * Binds a plain contact row with avatar, name and lowercased mailbox; tapping the row opens the
 * contact. The avatar is drawn with the context passed to the second constructor.
 */
package io.dallelin.android.holders;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.ViewHolderContactBinding;

import objects.CCContact;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    ViewHolderContactBinding outlets;
    /**
     * Stays null when the one-argument constructor is used, and is passed to the avatar as is.
     */
    Context context;

    CCContact contact;

    public ContactViewHolder(View itemView) {
        super(itemView);

        this.outlets = ViewHolderContactBinding.bind(itemView);
    }

    public ContactViewHolder(View itemView, Context context) {
        super(itemView);

        this.context = context;
        this.outlets = ViewHolderContactBinding.bind(itemView);
    }

    public void updateWithContact(CCContact contact) {
        if(contact == null) return;
        this.contact = contact;

        this.outlets.avatar.updateWithContact(this.contact, context);

        // Only a null display name falls back to the full name; an empty one is shown as empty.
        this.outlets.displayName.setText((this.contact.displayName() != null) ? this.contact.displayName() : this.contact.fullName());
        // A null mailbox becomes an empty string; otherwise it is lowercased for display only.
        this.outlets.mailbox.setText((this.contact.mailbox() != null) ? this.contact.mailbox().toLowerCase() : "");
        this.outlets.getRoot().setOnClickListener(v -> CanaryCorePanesManager.kPanes().showContact(contact));
    }
}
