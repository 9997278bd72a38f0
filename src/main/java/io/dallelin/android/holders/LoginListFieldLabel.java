/*
 * Login form row that only shows text: update stores the field and copies its placeholder into the
 * label.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;

import core.objects.CCLoginListField;

import io.dallelin.android.databinding.ViewHolderAccountLabelBinding;

public class LoginListFieldLabel extends LoginListBaseViewHolder {

    public ViewHolderAccountLabelBinding outlets;

    public LoginListFieldLabel(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderAccountLabelBinding.bind(itemView);
    }

    @Override
    public void update(CCLoginListField field) {
        super.update(field);

        // Reads this.field, which super.update has just set to the given field.
        outlets.label.setText(this.field.placeholder);
    }
}
