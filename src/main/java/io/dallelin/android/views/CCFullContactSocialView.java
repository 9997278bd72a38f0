/*
 * Shows one social entry's title and icon on a bound view and makes the whole view clickable. A
 * click on a mailto: URL opens the compose pane with recipients parsed from the rest of the URL.
 * Any other URL is handed to the context manager to open.
 */
package io.dallelin.android.views;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;

import io.dallelin.android.databinding.ViewFullContactSocialBinding;

import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import managers.CCFullContactSocial;

import objects.CCComposeData;

public class CCFullContactSocialView {

    public View view;
    CCFullContactSocial social;
    ViewFullContactSocialBinding outlets;
    Context context;

    public CCFullContactSocialView(Context context, View view) {
        this.context = context;
        this.outlets = ViewFullContactSocialBinding.bind(view);
        this.view = view;
        view.setOnClickListener(view1 -> onClick());
    }

    // Public Methods

    public void onClick() {
        // A click requires updateWithSocial to have set social first.
        if (social.url.startsWith("mailto:")) {
            String mailto = social.url.substring("mailto:".length());
            CCComposeData data = new CCComposeData();

            try {
                InternetAddress[] addresses = InternetAddress.parse(mailto);
                data.receipients = new ArrayList<>(Arrays.asList(addresses));
            }
            catch (AddressException e) {
                e.printStackTrace();
            }

            CanaryCorePanesManager.kPanes().showComposePaneForDataObject(data);
        }
        else {
            CanaryCoreContextManager.kContext().openUri(social.url);
        }
    }

    public void updateWithSocial(CCFullContactSocial social) {
        // A null social leaves the previous entry and its click target unchanged.
        if (social == null) return;

        this.social = social;
        outlets.socialName.setText(social.title);
        outlets.socialImage.setImageDrawable(ContextCompat.getDrawable(CanaryCoreContextManager.kApplicationContext(), social.image.id));
    }
}
