/*
 * Fills an existing view's bound layout with a contact's avatar, name and lowercased mailbox; a
 * null contact is ignored, leaving the previous one shown.
 */
package io.dallelin.android.views;

import android.content.Context;
import android.view.View;

import io.dallelin.android.databinding.ViewContactBinding;

import objects.CCContact;
import objects.CCNullSafety;

public class CCContactView {

    CCContact contact;
    ViewContactBinding outlets;
    Context context;

    public CCContactView(Context context, View parent) {
        this.context = context;
        this.outlets = ViewContactBinding.bind(parent);
    }

    // Public Methods //

    public void updateWithContact(CCContact contact) {
        if (contact == null) return;

        this.contact = contact;
        this.outlets.avatar.updateWithContact(this.contact, this.context);
        // Falls back to the full name when the display name is null or empty.
        this.outlets.displayName.setText(!CCNullSafety.nullOrEmpty(this.contact.displayName()) ? this.contact.displayName() : this.contact.fullName());
        // A null mailbox shows as empty text.
        this.outlets.mailbox.setText(this.contact.mailbox() != null ? this.contact.mailbox().toLowerCase() : "");
    }
}
