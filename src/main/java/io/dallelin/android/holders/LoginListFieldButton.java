/*
 * Login form row with a single button labeled with the field's placeholder and enabled unless the
 * field is marked disabled.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;

import core.objects.CCLoginListField;

import io.dallelin.android.databinding.ViewHolderAccountButtonBinding;

public class LoginListFieldButton extends LoginListBaseViewHolder {

    public ViewHolderAccountButtonBinding outlets;

    public LoginListFieldButton(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderAccountButtonBinding.bind(itemView);
    }

    @Override
    public void update(CCLoginListField field) {
        // Called first so this.field points at the bound field before the views are set.
        super.update(field);

        outlets.btnSignIn.setText(field.placeholder);
        outlets.btnSignIn.setEnabled(!field.disabled);
    }
}
