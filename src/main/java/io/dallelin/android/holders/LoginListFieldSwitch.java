/*
 * Login form toggle row that shows the placeholder, mirrors the field's boolean value and writes
 * changes back into the field.
 */
package io.dallelin.android.holders;

import android.view.View;

import androidx.annotation.NonNull;

import core.objects.CCLoginListField;

import io.dallelin.android.databinding.ViewHolderAccountSwitchBinding;
import io.dallelin.android.models.LoginListViewModel;

public class LoginListFieldSwitch extends LoginListBaseViewHolder {

    public ViewHolderAccountSwitchBinding outlets;

    public LoginListFieldSwitch(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderAccountSwitchBinding.bind(itemView);
    }

    @Override
    public void update(CCLoginListField field) {
        super.update(field);

        outlets.accSwitch.setText(field.placeholder);
        // The value must be a Boolean; the listener is set after this, so the initial check state
        // is not fed to the new listener.
        outlets.accSwitch.setChecked((boolean) field.value);
        outlets.accSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            this.field.value = isChecked;
            // Only the advanced toggle asks the owning model to refresh; other switches just store
            // their value.
            if (this.field.name.equals(LoginListViewModel.kFieldToggleAdvanced)) {
                this.field.model.refresh();
            }
        });
    }
}
