/*
 * Shows a single read-receipt avatar, drawn either from a contact or from a bare email address.
 * Outside the thread menu the avatar is shrunk to a compact size.
 */
package io.dallelin.android.holders;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;
import core.shared.CCResourceManagerAndroid;

import io.dallelin.android.databinding.ViewHolderReadByReceiptBinding;

import objects.CCContact;

public class ReadByReceiptViewHolder extends RecyclerView.ViewHolder {

    ViewHolderReadByReceiptBinding outlets;

    public ReadByReceiptViewHolder(@NonNull View itemView, boolean threadMenu) {
        super(itemView);

        outlets = ViewHolderReadByReceiptBinding.bind(itemView);
        // Outside the thread menu the root is set to marginInPx(14) with zero margins and the
        // avatar to marginInPx(12), one size below the root. Thread-menu rows keep the sizes from
        // their layout.
        if (!threadMenu){
            outlets.getRoot().getLayoutParams().height = CCResourceManagerAndroid.marginInPx(14);
            outlets.getRoot().getLayoutParams().width = CCResourceManagerAndroid.marginInPx(14);

            ((ViewGroup.MarginLayoutParams) outlets.getRoot().getLayoutParams()).setMargins(0,0,0,0);

            outlets.avatar.getLayoutParams().height = CCResourceManagerAndroid.marginInPx(12);
            outlets.avatar.getLayoutParams().width = CCResourceManagerAndroid.marginInPx(12);
        }
    }

    public void updateWithContact(CCContact contact) {
        outlets.avatar.updateWithContact(contact, CanaryCoreContextManager.kApplicationContext());
    }

    public void updateWithText(String email) {
        // The email fills both constructor arguments of a new contact, which the avatar then
        // renders as text.
        CCContact emailContact = new CCContact(email, email);
        outlets.avatar.updateWithText(emailContact, CanaryCoreContextManager.kApplicationContext());
    }
}
