/*
 * Binds one contact into a row showing its full name and avatar. A placeholder contact whose
 * display name is the localized "Add" and whose mailbox is "toContactsFragment" gets a tinted plus
 * icon that opens the contacts pane. Any other contact gets its own avatar, and tapping it opens
 * that contact.
 */
package io.dallelin.android.holders;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderContactImageBinding;

import objects.CCContact;

import shared.CCLocalizationManager;

public class ContactImageViewHolder extends RecyclerView.ViewHolder {

    public ViewHolderContactImageBinding outlets;

    public ContactImageViewHolder(View view){
        super(view);

        outlets = ViewHolderContactImageBinding.bind(view);
    }

    public void updateWithContact(CCContact contact){
        // A null contact leaves the views exactly as they were.
        if(contact == null)
            return;
        outlets.name.setText(contact.fullName());
        // Both the localized Add label and the "toContactsFragment" mailbox must match for the
        // placeholder branch.
        if (contact.displayName() != null && contact.displayName().equals(CCLocalizationManager.STR(R.string.Add)) && contact.mailbox().equals("toContactsFragment")) {
            // The icon and tint are resolved from the panes manager's current activity, so one
            // must be set.
            outlets.avatar.setImageDrawable(CanaryCorePanesManager.kPanes().getCurrentActivity().getDrawable(R.drawable.round_add_24));
            outlets.avatar.setImageTintList(ColorStateList.valueOf(CanaryCorePanesManager.kPanes().getCurrentActivity().getColor(R.color.colorPrimary)));
            outlets.avatar.setOnClickListener(v ->    CanaryCorePanesManager.kPanes().showContactsFragment());
        }
        else{
            outlets.avatar.updateWithContact(contact, CanaryCoreContextManager.kApplicationContext());
            // The listener captures this contact, replacing any listener from an earlier bind.
            outlets.avatar.setOnClickListener(v -> CanaryCorePanesManager.kPanes().showContact(contact));
        }
    }
}
