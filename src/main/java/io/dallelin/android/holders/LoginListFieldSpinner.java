/*
 * Login form row that picks a connection security mode from three fixed options. update builds the
 * spinner adapter against the current activity, shows the stored choice and writes changes back.
 * The stored value is the position times two, so None, Start/TLS and SSL map to 0, 2 and 4.
 */
package io.dallelin.android.holders;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import core.managers.CanaryCorePanesManager;
import core.objects.CCLoginListField;

import io.dallelin.android.databinding.ViewHolderAccountSpinnerFieldBinding;

public class LoginListFieldSpinner extends LoginListBaseViewHolder {

    public ViewHolderAccountSpinnerFieldBinding outlets;

    public LoginListFieldSpinner(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderAccountSpinnerFieldBinding.bind(itemView);
    }

    public String[] getConnectionTypes() {
        return new String[]{"None", "Start/TLS", "SSL"};
    }

    @Override
    public void update(CCLoginListField field) {
        super.update(field);

        // All binding happens inside this callback because the adapter needs an activity, so
        // nothing is bound if no activity is current.
        CanaryCorePanesManager.kPanes().withCurrentActivity(activity -> {

            ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, getConnectionTypes());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            outlets.spinner.setAdapter(adapter);
            outlets.spinnerLabel.setText(field.placeholder);
            // The stored value is twice the spinner position
            outlets.spinner.setSelection((int) field.value / 2);

            outlets.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    field.value = position * 2;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        });
    }
}
