/*
 * Lists feature types, each with an integer code, and converts codes back to constants.
 */
package managers;

public enum CCFeatureType {
    /**
     * Codes chain from this zero: each constant takes the previous constant's code plus one. So
     * kFeatureTypeCalendar gets 1 + 1 = 2, and the last constant gets 26, matching declaration
     * order.
     */
    kFeatureTypeNone(0),
    /**
     * An initializer may name only constants declared above it; naming a later one is an illegal
     * forward reference.
     */
    kFeatureTypeContactProfiles(kFeatureTypeNone.getI()+1),
    kFeatureTypeCalendar(kFeatureTypeContactProfiles.getI()+1),
    kFeatureTypeDarkCompose(kFeatureTypeCalendar.getI()+1),
    kFeatureTypeFavorites(kFeatureTypeDarkCompose.getI()+1),
    kFeatureTypePinEmails (kFeatureTypeFavorites.getI()+1),
    kFeatureTypeComposeSuggestions (kFeatureTypePinEmails.getI()+1),
    kFeatureTypeThreadActions (kFeatureTypeComposeSuggestions.getI()+1),
    kFeatureTypeNotificationSounds (kFeatureTypeThreadActions.getI()+1),
    kFeatureTypeAttachmentsBrowser (kFeatureTypeNotificationSounds.getI()+1),
    kFeatureTypeEncryption (kFeatureTypeAttachmentsBrowser.getI()+1),
    kFeatureTypePushNotifications (kFeatureTypeEncryption.getI()+1),
    kFeatureTypeReadReceipts (kFeatureTypePushNotifications.getI()+1),
    kFeatureTypeTemplates (kFeatureTypeReadReceipts.getI()+1),
    kFeatureTypeSnoozeTimes (kFeatureTypeTemplates.getI()+1),
    kFeatureTypeBulkCleaner (kFeatureTypeSnoozeTimes.getI()+1),
    kFeatureTypeDashboard (kFeatureTypeBulkCleaner.getI()+1),
    kFeatureTypeCopilot (kFeatureTypeDashboard.getI()+1),
    kFeatureTypeSendLater (kFeatureTypeCopilot.getI()+1),
    kFeatureTypeAppIntegrations (kFeatureTypeSendLater.getI()+1),
    kFeatureTypeImpersonationProtection (kFeatureTypeAppIntegrations.getI()+1),
    kFeatureTypeMisdirectionPrevention (kFeatureTypeImpersonationProtection.getI()+1),
    kFeatureTypeUnSubscribe (kFeatureTypeMisdirectionPrevention.getI()+1),
    kFeatureTypeUnlimitedMailAccounts (kFeatureTypeUnSubscribe.getI()+1),
    kFeatureTypeVadeSecure (kFeatureTypeUnlimitedMailAccounts.getI()+1),
    kFeatureTypeAddAddSharedAccount (kFeatureTypeVadeSecure.getI()+1),
    /**
     * Inserting or reordering a constant shifts every later code, so stored codes would decode to
     * different features. getE must be edited to match any such change.
     */
    kFeatureTypeAddAccount (kFeatureTypeAddAddSharedAccount.getI()+1);

    /**
     * The code is fixed at construction, and getI exposes it.
     */
    private int value;

    CCFeatureType(int value) {
        this.value = value;
    }

    /**
     * Reverses getI through a fixed table that covers 0 to 26. For example, getE(2) returns
     * kFeatureTypeCalendar.
     */
    public static CCFeatureType getE(int value) {
        switch (value) {
            case 0: return kFeatureTypeNone;
            case 1: return kFeatureTypeContactProfiles;
            case 2: return kFeatureTypeCalendar;
            case 3: return kFeatureTypeDarkCompose;
            case 4: return kFeatureTypeFavorites;
            case 5: return kFeatureTypePinEmails;
            case 6: return kFeatureTypeComposeSuggestions;
            case 7: return kFeatureTypeThreadActions;
            case 8: return kFeatureTypeNotificationSounds;
            case 9: return kFeatureTypeAttachmentsBrowser;
            case 10: return kFeatureTypeEncryption;
            case 11: return kFeatureTypePushNotifications;
            case 12: return kFeatureTypeReadReceipts;
            case 13: return kFeatureTypeTemplates;
            case 14: return kFeatureTypeSnoozeTimes;
            case 15: return kFeatureTypeBulkCleaner;
            case 16: return kFeatureTypeDashboard;
            case 17: return kFeatureTypeCopilot;
            case 18: return kFeatureTypeSendLater;
            case 19: return kFeatureTypeAppIntegrations;
            case 20: return kFeatureTypeImpersonationProtection;
            case 21: return kFeatureTypeMisdirectionPrevention;
            case 22: return kFeatureTypeUnSubscribe;
            case 23: return kFeatureTypeUnlimitedMailAccounts;
            case 24: return kFeatureTypeVadeSecure;
            case 25: return kFeatureTypeAddAddSharedAccount;
            case 26: return kFeatureTypeAddAccount;
            // Any other value, negatives included, gives null, so callers must handle a missing
            // constant.
            default: return null;
        }
    }

    public int getI() {
        return value;
    }
}
