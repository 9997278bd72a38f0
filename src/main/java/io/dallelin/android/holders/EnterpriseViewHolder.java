/*
 * Draws one row of the enterprise settings list from an untyped item. updateWithItem first hides
 * every optional view: title, info, request button and separator. It then either draws a CCSection
 * header or stores the item and runs populatePreferences. populatePreferences picks a layout by
 * comparing String items with fixed or localized labels, or lists a CCEnterpriseDevice with its
 * last-seen text. Values shown come from the CanaryCoreEnterpriseManager singleton, so a row shows
 * the enterprise state at bind time.
 */
package io.dallelin.android.holders;

import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import classes.CCSection;

import core.managers.CanaryCoreContextManager;
import core.shared.CCColorManagerAndroid;

import io.dallelin.android.R;
import io.dallelin.android.databinding.ViewHolderEnterpriseBinding;

import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCEnterpriseDevice;

import shared.CCLocalizationManager;

public class EnterpriseViewHolder extends RecyclerView.ViewHolder {


    /**
     * View binding for the row, set once in the constructor.
     */
    ViewHolderEnterpriseBinding outlets;


    /**
     * The last non-section item given to updateWithItem. populatePreferences reads it and decides
     * the layout from its type and value.
     */
    Object item;


    public EnterpriseViewHolder(View itemView) {
        super(itemView);

        outlets = ViewHolderEnterpriseBinding.bind(itemView);
    }


    /**
     * Shows only the title. The info view stays hidden, as hide() left it.
     */
    void addTitle(CharSequence title) {
        outlets.textTitle.setText(title);


        outlets.textTitle.setVisibility(View.VISIBLE);
    }


    /**
     * Used for label/value rows, where both views must be visible after hide() cleared them.
     */
    void addTitleWithInfo(CharSequence title, CharSequence info) {
        outlets.textInfo.setText(info);
        outlets.textTitle.setText(title);


        outlets.textInfo.setVisibility(View.VISIBLE);
        outlets.textTitle.setVisibility(View.VISIBLE);
    }


    /**
     * Called at the start of every update, so a reused holder shows only the views the current
     * item turns back on.
     */
    public void hide() {
        outlets.textTitle.setVisibility(View.GONE);
        outlets.textInfo.setVisibility(View.GONE);
        outlets.btnRequestAccess.setVisibility(View.GONE);
        outlets.separator.setVisibility(View.GONE);
    }


    /**
     * String items are matched with equals. Most labels are compared to localized strings, so the
     * list must be built with the same localized text. "Intro" and "Verify Encryption Key(s)" are
     * compared to fixed literals. A string that matches no branch leaves the row fully hidden.
     */
    void populatePreferences() {


        // String
        if (item instanceof String) {


            // Info
            if (item.equals("Intro")) {


                // The intro row centers its text, adjusts padding and is the only row that shows
                // the request-access button.
                outlets.textTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                outlets.textTitle.setText(CCLocalizationManager.STR(R.string.Access_Powerful_features_designed_to_ease_key_management_user_on_boarding_and_worldwide_license_management_Reduce_time_spent_on_administering_PGP_by_95));
                outlets.btnRequestAccess.setText(CCLocalizationManager.STR(R.string.Request_Access));
                outlets.textTitle.setPadding(0, 0, 12, 0);
                outlets.layout.setPadding(0, 0, 24, 0);


                outlets.textTitle.setVisibility(View.VISIBLE);
                outlets.btnRequestAccess.setVisibility(View.VISIBLE);


                // The button opens the enterprise web page through the context manager.
                outlets.btnRequestAccess.setOnClickListener(view -> CanaryCoreContextManager.kContext().openUri("https://mailclient.example/enterprise.html"));
            }


            // Organisation
            else if (item.equals(CCLocalizationManager.STR(R.string.Organisation))) {
                addTitleWithInfo(CCLocalizationManager.STR(R.string.Organisation), CanaryCoreEnterpriseManager.kEnterprise().enterpriseName);
            }


            // Email
            else if (item.equals(CCLocalizationManager.STR(R.string.Email))) {
                addTitleWithInfo(CCLocalizationManager.STR(R.string.Email), CanaryCoreEnterpriseManager.kEnterprise().enterpriseEmail);
            }


            // License
            else if (item.equals(CCLocalizationManager.STR(R.string.License))) {
                addTitleWithInfo(CCLocalizationManager.STR(R.string.License), CanaryCoreEnterpriseManager.kEnterprise().enterpriseLicense);
            }


            // Status
            else if (item.equals(CCLocalizationManager.STR(R.string.Status))) {
                addTitleWithInfo(CCLocalizationManager.STR(R.string.Status), CanaryCoreEnterpriseManager.kEnterprise().status());
            }


            // Verify PGP public key(s)
            else if (item.equals("Verify Encryption Key(s)")) {

                // The label joins the localized "Verify" with a fixed English suffix.
                Spannable word = new SpannableString(CCLocalizationManager.STR(R.string.Verify) + " Encryption Key(s)");

                // The system accent colour is used only when the match-system-colour preference is
                // on and the API level is at least S. system_accent1_500 only exists from S, so
                // older devices fall back to the app's primary colour.
                if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_APP_MATCH_SYSTEM_COLOR) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), android.R.color.system_accent1_500)), 0, word.length(), 0);
                } else {
                    word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), R.color.colorPrimary)), 0, word.length(), 0);
                }

                addTitle(word);

                // Tapping the title starts PGP key validation in the enterprise manager.
                outlets.textTitle.setOnClickListener(view -> CanaryCoreEnterpriseManager.kEnterprise().validatePGPKey());
            }


            // Disconnect from Enterprise
            else if (item.equals(CCLocalizationManager.STR(R.string.Disconnect))) {


                Spannable word = new SpannableString(CCLocalizationManager.STR(R.string.Disconnect));

                // The disconnect label is tinted red across its whole length.
                word.setSpan(new ForegroundColorSpan(Color.RED), 0, word.length(), 0);


                addTitle(word);


                // Tapping the title asks the enterprise manager to disconnect.
                outlets.textTitle.setOnClickListener(view -> CanaryCoreEnterpriseManager.kEnterprise().disconnectWithCompletion(success -> {

                }));


                // The separator is shown only under the disconnect row.
                outlets.separator.setVisibility(View.VISIBLE);
            }
        }


        // Device
        else if (item instanceof CCEnterpriseDevice) {


            CCEnterpriseDevice device = (CCEnterpriseDevice) item;


            // Last Seen
            String lastSeen;

            // The stored device id is compared with this device's id. On a match the row reads
            // "This Device" instead of a last-seen time.
            if (CanaryCorePreferencesManager.kPreferences().stringForKey(CanaryCorePreferencesManager.KEY_PREFS_DEVICE_ID).equals(device.deviceID())) {
                lastSeen = CCLocalizationManager.STR(R.string.This_Device);
            } else {


                // Last Seen Description
                String seenAgo = "";

                // seenAgo stays empty when lastUpdated is null, and an empty description falls to
                // "Last seen now".
                if (device.lastUpdated() != null) {
                    seenAgo = CanaryCoreUtilitiesManager.kUtils().seenDescription(device.lastUpdated());
                }


                // Last seen
                if (seenAgo.length() == 0) {
                    lastSeen = CCLocalizationManager.STR(R.string.Last_seen_now);
                } else {
                    // For example, a seen description of "5 minutes" gives "Last seen 5 minutes
                    // ago" in localized words. The device name falls back to "Unknown" when null.
                    lastSeen = CCLocalizationManager.STR(R.string.Last_seen) + " " + seenAgo + " " + CCLocalizationManager.STR(R.string.ago);
                }
            }


            // Device
            addTitleWithInfo(device.name() != null ? device.name() : CCLocalizationManager.STR(R.string.Unknown), lastSeen);
        }
    }


    public void updateWithItem(Object item) {


        // Hide
        hide();


        // Section
        if (item instanceof CCSection) {
            // Sections are drawn directly and do not replace the stored item.
            updateWithSection((CCSection) item);
        }


        // Item
        else {


            this.item = item;


            // Populate
            populatePreferences();
        }
    }


    /**
     * When hideTitle is true the method returns early, and the row stays as hide() left it. A null
     * hideTitle counts as false.
     */
    public void updateWithSection(CCSection section) {


        // Hide Title
        if (section.hideTitle != null &&
                section.hideTitle)
            return;


        // Word
        Spannable word = new SpannableString(section.title);


        // Material
        if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_APP_MATCH_SYSTEM_COLOR) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Same accent rule as the verify row. Without the system accent, the section title
            // uses CCColorManagerAndroid.BLUE_COLOR and is then shown at text size 14.
            word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(CanaryCoreContextManager.kApplicationContext(), android.R.color.system_accent1_500)), 0, word.length(), 0);
        }


        // No Material
        else {
            word.setSpan(new ForegroundColorSpan(Color.parseColor(CCColorManagerAndroid.BLUE_COLOR)), 0, word.length(), 0);
        }


        // Add
        addTitle(word);


        // Size
        outlets.textTitle.setTextSize(14);
    }
}
