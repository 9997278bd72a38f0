/*
 * Login form row showing a fixed warning text and a help button about app-specific passwords;
 * update makes the button open a fixed support page through the context manager.
 */
package io.dallelin.android.holders;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

import core.managers.CanaryCoreContextManager;
import core.objects.CCLoginListField;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderAccountIcloudWarningBinding;

import shared.CCLocalizationManager;
import shared.CCLog;

public class LoginListFieldICloudWarning extends LoginListBaseViewHolder {

    public ViewHolderAccountIcloudWarningBinding outlets;

    public LoginListFieldICloudWarning(@NonNull View itemView) {
        super(itemView);

        outlets = ViewHolderAccountIcloudWarningBinding.bind(itemView);
        outlets.icoudWarning.setText(CCLocalizationManager.STR(R.string.As_of_June_15th_2017_Apple_forces_all_third_party_apps_that_use_iCloud_to_use_app_specific_passwords_To_use_iCloud_with_Canary_please_generate_one_now));
        outlets.btnICloud.setText(CCLocalizationManager.STR(R.string.iCloud_App_Specific_Password_Help));
    }

    @Override
    public void update(CCLoginListField field) {
        super.update(field);

        // The listener uses no field data, so each bind installs the same action.
        outlets.btnICloud.setOnClickListener(v -> {
            CCLog.d("onBindViewHolder: ", "icloud help");
            Uri url = Uri.parse("https://support.apple.com/en-in/HT204397");
            CanaryCoreContextManager.kContext().openUri(url);
        });
    }
}
