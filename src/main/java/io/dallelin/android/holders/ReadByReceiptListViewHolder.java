/*
 * Binds one reader in a read-receipt dialog: the contact's name and avatar, plus how long ago they
 * read the message. Tapping anywhere on the row dismisses the dialog that owns it.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderReadByReceiptListBinding;

import java.util.Date;

import managers.CanaryCoreUtilitiesManager;

import objects.CCContact;

import shared.CCLocalizationManager;

public class ReadByReceiptListViewHolder extends RecyclerView.ViewHolder {

    DialogFragment fragment;
    ViewHolderReadByReceiptListBinding outlets;

    public ReadByReceiptListViewHolder(@NonNull View itemView, DialogFragment fragment) {
        super(itemView);
        this.fragment = fragment;
        outlets = ViewHolderReadByReceiptListBinding.bind(itemView);
    }

    public void updateWithContact(CCContact contact, long timestamp) {
        outlets.displayName.setText(contact.displayName());
        // A timestamp of -1 marks a contact with no read time. A dash placeholder replaces the
        // date, and the avatar and name are dimmed.
        if (timestamp == -1) {
            outlets.formattedDate.setText("  -    ");
            outlets.avatar.setAlpha(0.7f);
            outlets.displayName.setAlpha(0.6f);
        } else {
            // Any other timestamp is in seconds, so multiplying by 1000 gives the milliseconds
            // Date expects. For example, 60 becomes 60000.
            Date date = new Date((timestamp * 1000));
            String stringDate = CanaryCoreUtilitiesManager.kUtils().readDescription(date);
            outlets.formattedDate.setText(stringDate + " " + CCLocalizationManager.STR(R.string.ago));
        }

        outlets.avatar.updateWithContact(contact, CanaryCoreContextManager.kApplicationContext());

        outlets.getRoot().setOnClickListener(v -> {
            fragment.dismiss();
        });
    }
}
