/*
 * Carries one compose window's encryption and signing flags. The constructor reads the enabled
 * flags from preferences. Callers set state, the active flags, missingMailboxes, signingKeyID and
 * signingEmail, then call encryptFooter or signatureFooter. Each of those picks a localized footer
 * string from the fields and, as a side effect, sets encryptionButtonOn or signatureButtonOn. The
 * button flags hold a meaningful value only after the matching footer method has run, so read them
 * afterwards.
 */
package objects;

import java.util.ArrayList;

import managers.preferences.CanaryCorePreferencesManager;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCResourceManager;

public class CCComposePGP {

    public boolean encryptActive;
    public boolean encryptEnabled;
    public ArrayList<String> missingKeys;
    /**
     * Read only by encryptFooter. When encryption is disabled, a non-empty list selects the
     * fix-issues message, and a null or empty list selects the add-recipients message.
     */
    public ArrayList<String> missingMailboxes;
    public boolean signActive;
    public boolean signEnabled;
    /**
     * Must be non-null whenever signEnabled and signActive are both true, because signatureFooter
     * unboxes it into uppercase hex. For example, 0x1a2b is shown as 1A2B.
     */
    public Long signingKeyID;
    public String signingEmail;
    public long expiry;

    /**
     * Both footers check this before any flag. A value of 2 forces the preferences message and
     * turns the button off; signatureFooter also compares it with 1.
     */
    public int state;
    public boolean encryptHidden;
    public boolean encryptionButtonOn;
    public boolean signatureButtonOn;
    public boolean signHidden;

    /**
     * expiry starts at 0, and the two enabled flags come from the stored preferences. Every other
     * flag starts false and every list starts null until the caller sets them.
     */
    public CCComposePGP() {
        this.expiry = 0L;
        this.encryptEnabled = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_ENCRYPT_MESSAGE);
        this.signEnabled = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_SIGN_MESSAGE);
    }

    /**
     * Returns the encryption footer and sets encryptionButtonOn to match. The button ends up on
     * exactly when state is not 2 and encryptEnabled is true; whether encryptActive is set then
     * only changes the wording.
     */
    public String encryptFooter() {
        int state = this.state;
        if (state == 2) {
            this.encryptionButtonOn = false;
            return  CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Please_enable_Encryption_via_Preferences));
        }
        if (this.encryptEnabled && this.encryptActive) {
            this.encryptionButtonOn = true;
            return  CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Encryption_is_enabled_for_this_email));
        } else if (this.encryptEnabled && !this.encryptActive) {
            this.encryptionButtonOn = true;
            return  CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Encryption_is_available_but_not_currently_enabled_for_this_email));
        } else if (this.encryptEnabled || this.missingMailboxes == null || this.missingMailboxes.isEmpty()) {
            if (this.encryptEnabled) {
                this.encryptionButtonOn = false;
                return  "";
            }
            this.encryptionButtonOn = false;
            return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Please_add_recipient_s_to_see_if_encryption_is_available));
        } else {
            this.encryptionButtonOn = false;
            return CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Please_fix_the_following_issue_s_to_enable_encryption_for_this_email));
        }
    }

    /**
     * The checks run in this order: state 2; enabled and active, which names the key; enabled but
     * inactive, which asks to enable; disabled with state other than 1, which gives empty text;
     * and disabled with state 1, which asks for the secret key for signingEmail. The button is on
     * only in the two enabled branches.
     */
    public String signatureFooter() {
        int state = this.state;
        String format;
        if (state == 2) {
            this.signatureButtonOn = false;
            format =  CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Please_enable_Encryption_via_Preferences));
        } else if (this.signEnabled && this.signActive) {
            this.signatureButtonOn = true;
            format = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.This_email_will_be_signed_using_key_ID)) + Long.toHexString(this.signingKeyID).toUpperCase() + ".";
        } else if (this.signEnabled && !this.signActive) {
            this.signatureButtonOn = true;
            format = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Enable_to_sign_this_email));
        } else if (this.signEnabled || state != 1) {
            this.signatureButtonOn = false;
            format = "";
        } else {
            this.signatureButtonOn = false;
            format = CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.To_sign_this_email_please_add_the_correct_secret_key_for)) + this.signingEmail + ".";
        }
        return format;
    }
}
