/*
 * Builds and caches the catalog of app features and answers which of them to show, in what order,
 * whether each is unlocked and how far the user has got through them. Two static maps keyed by
 * CCFeatureType hold CCFeature entries: one serves the feature lists, and the other holds inbox
 * cards with their own titles, icons and groups. Four static lists hold the rows of
 * plan-comparison screens, and each of these is built on first use and then shared by every
 * instance. The list methods walk a fixed order of types, look each one up in the matching map and
 * filter by the entry's flags, trigger events and isCompleted(). Locking compares each entry's
 * unlockGroup with the per-instance accessType bit mask, and updateFeatureAccessType changes that
 * mask and then posts a notification so listeners can refresh.
 */
package shared.impls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import managers.CCFeatureType;
import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreThemeManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCDrawable;
import objects.CCFeature;
import objects.CCGetProFeature;
import objects.CCNullSafety;

import resource.DrawableNames;
import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCResourceManager;

/**
 * Abstract base holding the shared feature catalog and the query logic; the static members are
 * shared by all subclasses and instances, while accessType is kept per instance.
 */
abstract public class CCFeatureManagerImplementation {
    /**
     * Catalog used by the feature lists, lookups and lock checks; null until allFeatures() first
     * runs, and rebuilt there whenever it is null or empty.
     */
    static ConcurrentHashMap<CCFeatureType, CCFeature> allFeatures;

    /**
     * Separate catalog for inbox cards, built by getAllFeaturesForCards(); the same type can map
     * here to a different CCFeature than in allFeatures, with another title, icon or unlock group.
     */
    static ConcurrentHashMap<CCFeatureType, CCFeature> allFeaturesForCards;

    /**
     * Rows for the growth plan screen; stays null until getGrowthPlanFeatures() first runs.
     */
    static List<CCGetProFeature> growthPlanFeatures = null;

    /**
     * Rows for the growth to pro plus upgrade screen; null until getGrowthToProPlusPlanFeatures()
     * runs.
     */
    static List<CCGetProFeature> growthToProPlusPlanFeatures = null;

    /**
     * Rows for the pro plan screen; null until getProPlanFeatures() runs.
     */
    static List<CCGetProFeature> proPlanFeatures = null;

    /**
     * Rows for the pro to pro plus upgrade screen; null until getProToProPlusPlanFeatures() runs.
     */
    static List<CCGetProFeature> proToProPlusPlanFeatures = null;

    /**
     * Bit mask ANDed with each feature's unlockGroup in isFeatureUnlocked. Every group in
     * allFeatures (60, 56, 62, 52, 48 and 32) includes the 32 bit, so with this default every
     * catalogued feature counts as unlocked.
     */
    int accessType = 32;

    /**
     * Maps a feature type to its analytics action key by comparing it against nine types in turn;
     * the checks are independent, so their order does not matter.
     */
    public String actionForFeature(CCFeatureType featureType) {
        if (featureType == CCFeatureType.kFeatureTypeReadReceipts) {
            return CCAnalyticsManagerImplementation.kAnalyticsActionTrackingEmail;
        }
        if (featureType == CCFeatureType.kFeatureTypeFavorites) {
            return CCAnalyticsManagerImplementation.kAnalyticsActionAddFavorite;
        }
        if (featureType == CCFeatureType.kFeatureTypePinEmails) {
            return CCAnalyticsManagerImplementation.kAnalyticsActionPinEmail;
        }
        if (featureType == CCFeatureType.kFeatureTypeTemplates) {
            return CCAnalyticsManagerImplementation.kAnalyticsActionAddTemplate;
        }
        if (featureType == CCFeatureType.kFeatureTypeContactProfiles) {
            return CCAnalyticsManagerImplementation.kAnalyticsActionContactProfile;
        }
        if (featureType == CCFeatureType.kFeatureTypeBulkCleaner) {
            return CCAnalyticsManagerImplementation.kAnalyticsActionBulkCleaner;
        }
        if (featureType == CCFeatureType.kFeatureTypeThreadActions) {
            return CCAnalyticsManagerImplementation.kAnalyticsActionCustomizeThreadActions;
        }
        if (featureType == CCFeatureType.kFeatureTypeDashboard) {
            return CCAnalyticsManagerImplementation.kAnalyticsActionDashboard;
        }
        if (featureType == CCFeatureType.kFeatureTypeEncryption) {
            return CCAnalyticsManagerImplementation.kAnalyticsActionSendEncryptedMail;
        }
        // Any other type, such as Calendar, Copilot or Send Later, gets an empty string rather
        // than null, so callers need no null check but must treat empty as no action.
        return "";
    }

    /**
     * Lazily builds the main catalog. On the first call, or whenever the map is null or empty, it
     * creates a new map and puts in one entry per type, resolving each title id, description id
     * and icon through the resource manager at that moment. Later calls return the same map
     * object, so all callers share one instance and see any change another caller makes to it.
     */
    public static ConcurrentHashMap<CCFeatureType, CCFeature> allFeatures() {
        // Clearing the map, not only leaving it null, forces a full rebuild on the next call, with
        // resource ids and icons looked up again.
        if (allFeatures == null || allFeatures.isEmpty()) {
            allFeatures = new ConcurrentHashMap<>();
            // The arguments to kNewFeature are, in order: title, description, icon, type, unlock
            // group bits, isNew, isMac and the trigger event names. The map key and the type
            // argument are kept equal in every entry.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeCopilot,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Introducing_AI_Sidekick),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.AI_Sidekick_uses_AI_to_write_your_emails_for_you_Hit_Reply_to_activate),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_people_outline_24),
                            CCFeatureType.kFeatureTypeCopilot,
                            60,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventCopilot})
                    ));
            // Contact Profiles, like most entries flagged isNew, uses group 56 (32 + 16 + 8), so
            // it is unlocked when accessType has any of those bits but locked with 2 or 4 alone.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeContactProfiles,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Contact_Profiles),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Access_all_your_Contacts_emails_files_even_social_media_profiles_in_one_place),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_people_outline_24),
                            CCFeatureType.kFeatureTypeContactProfiles,
                            56,
                            true,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventContactProfile})
                    ));
            // Calendar passes null trigger events; completedFeatures, featureProgress and
            // tryNowFeatures skip entries whose triggerEvents is null, though Calendar is not in
            // discoverFeatures anyway.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeCalendar,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Calendar),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Manage_all_your_iOS_calendars_events_from_right_within_Canary),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_calendar_today_24),
                            CCFeatureType.kFeatureTypeCalendar,
                            56,
                            true,
                            true,
                            null
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypeDarkCompose,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Dark_Compose),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Compose_emails_via_Canary_s_gorgeous_new_true_dark_composer),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_light_mode_24),
                            CCFeatureType.kFeatureTypeDarkCompose,
                            56,
                            true,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventSentEmail})
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypeFavorites,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Favorites),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_easy_access_to_the_people_that_matter_the_most_Never_miss_important_emails),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_favorite_24),
                            CCFeatureType.kFeatureTypeFavorites,
                            56,
                            true,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventAddedFavorite})
                    ));
            // Pin Emails uses group 62 (2 + 4 + 8 + 16 + 32), so any accessType that shares one of
            // those bits unlocks it.
            allFeatures.put(
                    CCFeatureType.kFeatureTypePinEmails,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Pin_Emails),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Keep_important_emails_at_the_top_of_your_Inbox),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_push_pin_24),
                            CCFeatureType.kFeatureTypePinEmails,
                            62,
                            true,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventTodo})
                    ));
            // Compose Suggestions is built with isMac false, so newFeatures and oldFeatures both
            // leave it out even though it is in orderedFeatures; features() still returns it
            // because that method applies no flag filter.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeComposeSuggestions,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Compose_Suggestions),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Compose_emails_with_1_tap_via_Canary_s_amazing_AI_powered_suggestions),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_message_24),
                            CCFeatureType.kFeatureTypeComposeSuggestions,
                            56,
                            true,
                            false,
                            null
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypeThreadActions,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Custom_Thread_Actions),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_quick_access_to_the_actions_that_best_suit_your_workflow),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_reply_24),
                            CCFeatureType.kFeatureTypeThreadActions,
                            56,
                            true,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventCustomThreadActions})
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypeNotificationSounds,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Custom_Notification_Sounds),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Set_a_unique_notification_sound_for_each_account),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_edit_notifications_24),
                            CCFeatureType.kFeatureTypeNotificationSounds,
                            62,
                            true,
                            true,
                            null
                    ));
            // Attachments Browser is also built with isMac false, so it too is left out of both
            // newFeatures and oldFeatures.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeAttachmentsBrowser,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Attachments_Browser),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Easily_review_all_files_in_a_Conversation_without_hunting),
                            CCResourceManager.kResources().getDrawable(DrawableNames.b_attachment),
                            CCFeatureType.kFeatureTypeAttachmentsBrowser,
                            56,
                            true,
                            false,
                            null
                    ));
            // Encryption uses group 52 (32 + 16 + 4), so, unlike the 56, 60 and 62 entries, it is
            // locked when accessType is 8 alone, since 52 & 8 is 0.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeEncryption,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.End_To_End_Encryption),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Encrypt_emails_seamlessly_with_Canary_s_zero_setup_encryption_or_via_PGP),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_lock_24),
                            CCFeatureType.kFeatureTypeEncryption,
                            52,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventSentEncrypted})
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypePushNotifications,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Push),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_instant_notifications_for_new_email),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_notifications_24),
                            CCFeatureType.kFeatureTypePushNotifications,
                            62,
                            false,
                            true,
                            null
                    ));
            // Read Receipts is the only main-catalog entry with two trigger events; how they
            // combine is left to CCFeature.isCompleted().
            allFeatures.put(
                    CCFeatureType.kFeatureTypeReadReceipts,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Read_Receipts),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_notified_as_soon_as_your_emails_are_read),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_read_24),
                            CCFeatureType.kFeatureTypeReadReceipts,
                            62,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventHasTrackedEmails, CanaryCoreEventsManager.kFeatureEventReadNotificationsPane})
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypeTemplates,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Templates),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Save_frequently_used_drafts_to_reuse_them_with_1_tap),
                            CCResourceManager.kResources().getDrawable(DrawableNames.outline_article_24),
                            CCFeatureType.kFeatureTypeTemplates,
                            62,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventAddedTemplate})
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypeSnoozeTimes,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Custom_Snooze_Times),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Handle_emails_when_the_time_is_right_today_tomorrow_or_when_you_re_ready),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_snooze_24),
                            CCFeatureType.kFeatureTypeSnoozeTimes,
                            62,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventSnooze})
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypeBulkCleaner,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Bulk_Cleaner),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Automatically_archive_or_delete_less_important_email_to_reduce_clutter_in_your_Inbox),
                            CCResourceManager.kResources().getDrawable(DrawableNames.outline_playlist_add_check_24),
                            CCFeatureType.kFeatureTypeBulkCleaner,
                            60,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventBulkCleaner})
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypeDashboard,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Dashboard),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_an_overview_of_your_Inbox_with_the_most_useful_information_accessible_in_one_place),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_dashboard_24),
                            CCFeatureType.kFeatureTypeDashboard,
                            62,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventDashboard})
                    ));
            // Send Later uses the same string id for its title and its description, and it passes
            // an empty array to newList instead of the null passed for Calendar.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeSendLater,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Send_Later),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Send_Later),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_schedule_send_outline_ios),
                            CCFeatureType.kFeatureTypeSendLater,
                            56,
                            true,
                            true,
                            CCNullSafety.newList(new String[0])
                    ));
            // Integrations and the three entries after it pass a null icon, so code that reads
            // CCFeature must cope with a missing drawable for these types.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeAppIntegrations,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Integrations),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Integrations),
                            null,
                            CCFeatureType.kFeatureTypeAppIntegrations,
                            56,
                            true,
                            true,
                            CCNullSafety.newList(new String[0])
                    ));
            // Misdirection Prevention and Impersonation Protection use group 48 (32 + 16): with
            // accessType 2, 4 or 8 alone they are locked, and with 16 or 32 they are unlocked.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeMisdirectionPrevention,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Misdirection_Prevention),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Misdirection_Prevention),
                            null,
                            CCFeatureType.kFeatureTypeMisdirectionPrevention,
                            48,
                            false,
                            false,
                            CCNullSafety.newList(new String[0])
                    ));
            allFeatures.put(
                    CCFeatureType.kFeatureTypeImpersonationProtection,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Impersonation_Protection),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Impersonation_Protection),
                            null,
                            CCFeatureType.kFeatureTypeImpersonationProtection,
                            48,
                            false,
                            false,
                            CCNullSafety.newList(new String[0])
                    ));
            // The description here is a literal string rather than a resource id, which the Object
            // parameters of kNewFeature allow; with group 32 this entry is unlocked only when
            // accessType has the 32 bit set.
            allFeatures.put(
                    CCFeatureType.kFeatureTypeVadeSecure,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Phishing),
                            "BEC Protection via Vade Secure",
                            null,
                            CCFeatureType.kFeatureTypeVadeSecure,
                            32,
                            false,
                            false,
                            CCNullSafety.newList(new String[0])
                    ));
        }
        // Returns the cached map itself, not a copy.
        return allFeatures;
    }

    /**
     * Lazily builds the inbox-card catalog of ten entries, using the same null-or-empty rule as
     * allFeatures(). It includes Add Account and Add Shared Account, which the main catalog lacks,
     * so for those two types featureForType returns null and isFeatureUnlocked returns true.
     */
    public static ConcurrentHashMap<CCFeatureType, CCFeature> getAllFeaturesForCards() {
        if (allFeaturesForCards == null || allFeaturesForCards.isEmpty()) {
            allFeaturesForCards = new ConcurrentHashMap<>();
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeCopilot,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Introducing_AI_Sidekick),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.AI_Sidekick_uses_AI_to_write_your_emails_for_you_Hit_Reply_to_activate),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_people_outline_24),
                            CCFeatureType.kFeatureTypeCopilot,
                            60,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventCopilot})
                    ));
            // Add Account exists only in this card catalog, and its trigger is an account event
            // rather than a feature event.
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeAddAccount,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Unified_Inbox),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Access_multiple_accounts_easily_in_Canarys_Unified_Inbox),
                            CCResourceManager.kResources().getDrawable(DrawableNames.b_inbox_fill),
                            CCFeatureType.kFeatureTypeAddAccount,
                            60,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kEventAddedAnotherAccount})
                    ));
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeAddAddSharedAccount,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Add_Shared_Account),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Manage_team_emails_and_support_requests_in_one_unified_inbox),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_people_24),
                            CCFeatureType.kFeatureTypeAddAddSharedAccount,
                            60,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kEventAddSharedAccount})
                    ));
            // Read Receipts here has a different icon and group 60 instead of the main entry's 62;
            // isFeatureUnlocked reads only the main catalog, so this group value does not affect
            // lock checks.
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeReadReceipts,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Read_Receipts),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_notified_as_soon_as_your_emails_are_read),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_round_done_all_24),
                            CCFeatureType.kFeatureTypeReadReceipts,
                            60,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventHasTrackedEmails, CanaryCoreEventsManager.kFeatureEventReadNotificationsPane})
                    ));
            // The Encryption card has its own title and description and group 60, while its main
            // entry uses group 52 with the same trigger event.
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeEncryption,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Send_Securely),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Secure_sensitive_content_easily_using_Secure_Send),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_lock_24),
                            CCFeatureType.kFeatureTypeEncryption,
                            60,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventSentEncrypted})
                    ));
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeFavorites,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Add_Favorite),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_easy_access_to_the_people_that_matter_the_most),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_favorite_24),
                            CCFeatureType.kFeatureTypeFavorites,
                            56,
                            true,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventAddedFavorite})
                    ));
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeTemplates,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Add_Templates),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Save_frequently_used_drafts_to_reuse_them_with_1_tap),
                            CCResourceManager.kResources().getDrawable(DrawableNames.outline_article_24),
                            CCFeatureType.kFeatureTypeTemplates,
                            60,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventAddedTemplate})
                    ));
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeThreadActions,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Customize_Email_Actions),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_quick_access_to_the_actions_that_best_suit_your_workflow),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_reply_24),
                            CCFeatureType.kFeatureTypeThreadActions,
                            56,
                            true,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventCustomThreadActions})
                    ));
            // The Dashboard card reuses the Dashboard type with a different title and description
            // from the main entry, and with group 56 instead of 62.
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeDashboard,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Discover_More),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Tame_your_inbox_with_the_most_powerful_productivity_features),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_dashboard_24),
                            CCFeatureType.kFeatureTypeDashboard,
                            56,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventDashboard})
                    ));
            allFeaturesForCards.put(
                    CCFeatureType.kFeatureTypeBulkCleaner,
                    kNewFeature(
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Inbox_Cleaner),
                            CCResourceManager.kResources().getIdForSTR(LocalStrings.Automatically_archive_or_delete_less_important_email_to_reduce_clutter_in_your_Inbox),
                            CCResourceManager.kResources().getDrawable(DrawableNames.outline_playlist_add_check_24),
                            CCFeatureType.kFeatureTypeBulkCleaner,
                            60,
                            false,
                            true,
                            CCNullSafety.newList(new String[]{CanaryCoreEventsManager.kFeatureEventBulkCleaner})
                    ));
        }
        return allFeaturesForCards;
    }

    /**
     * Builds the growth plan rows once. Each row resolves its localized text through
     * CCLocalizationManager.STR and picks an icon and a theme color, all at the first call. The
     * text and colors are then kept as they are, so a later locale or theme change does not show
     * here while the field stays non-null.
     */
    public static List<CCGetProFeature> getGrowthPlanFeatures() {
        if (growthPlanFeatures == null) {
            // Arrays.asList gives a fixed-size list backed by an array, so callers can replace
            // rows with set, but add or remove throws UnsupportedOperationException.
            growthPlanFeatures = Arrays.asList(
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.AI_Copilot_Compose_Summarize)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_baseline_auto_fix_high_24),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Read_Receipts_Extended_History)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_read_24),
                            CanaryCoreThemeManager.kTheme().systemGreenColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Send_Later)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.schedule_send_24px),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Inbox_Cleaner)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_rule_black_24dp),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Advanced_Customization)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_advance_customization_24px),
                            CanaryCoreThemeManager.kTheme().systemPinkColor
                    )
            );
        }
        return growthPlanFeatures;
    }

    /**
     * Rows for upgrading from growth to pro plus: a summary row for all growth features followed
     * by four extra items, built once and cached like the growth list.
     */
    public static List<CCGetProFeature> getGrowthToProPlusPlanFeatures() {
        if (growthToProPlusPlanFeatures == null) {
            growthToProPlusPlanFeatures = Arrays.asList(
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.All_Growth_Features)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_star_outline_24px),
                            CanaryCoreThemeManager.kTheme().systemOrangeColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.PGP_SecureSend_Encryption)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_lock_outline_24px),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Impersonation_Detection)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_shield_person_24px),
                            CanaryCoreThemeManager.kTheme().systemGreenColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Misdirection_Prevention)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_mail_lock_24px),
                            CanaryCoreThemeManager.kTheme().systemOrangeColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Priority_Support)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_chat_bubble_24px),
                            CanaryCoreThemeManager.kTheme().systemGreenColor
                    )
            );
        }
        return growthToProPlusPlanFeatures;
    }

    /**
     * The pro rows are the five growth rows, in the same order with the same icons and colors,
     * plus the PGP encryption row at the end; the two lists build separate row objects, so editing
     * one leaves the other unchanged.
     */
    public static List<CCGetProFeature> getProPlanFeatures() {
        if (proPlanFeatures == null) {
            proPlanFeatures = Arrays.asList(
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.AI_Copilot_Compose_Summarize)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_baseline_auto_fix_high_24),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Read_Receipts_Extended_History)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_read_24),
                            CanaryCoreThemeManager.kTheme().systemGreenColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Send_Later)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.schedule_send_24px),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Inbox_Cleaner)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_rule_black_24dp),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Advanced_Customization)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_advance_customization_24px),
                            CanaryCoreThemeManager.kTheme().systemPinkColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.PGP_SecureSend_Encryption)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_lock_outline_24px),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    )
            );
        }
        return proPlanFeatures;
    }

    /**
     * The pro-to-pro-plus rows put Priority Support first, then the six pro rows in pro order,
     * then Impersonation Detection and Misdirection Prevention, nine rows in all.
     */
    public static List<CCGetProFeature> getProToProPlusPlanFeatures() {
        if (proToProPlusPlanFeatures == null) {
            proToProPlusPlanFeatures = Arrays.asList(
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Priority_Support)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_chat_bubble_24px),
                            CanaryCoreThemeManager.kTheme().systemGreenColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.AI_Copilot_Compose_Summarize)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_baseline_auto_fix_high_24),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Read_Receipts_Extended_History)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.round_read_24),
                            CanaryCoreThemeManager.kTheme().systemGreenColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Send_Later)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.schedule_send_24px),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Inbox_Cleaner)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_rule_black_24dp),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Advanced_Customization)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_advance_customization_24px),
                            CanaryCoreThemeManager.kTheme().systemPinkColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.PGP_SecureSend_Encryption)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_lock_outline_24px),
                            CanaryCoreThemeManager.kTheme().systemBlueColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Impersonation_Detection)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_shield_person_24px),
                            CanaryCoreThemeManager.kTheme().systemGreenColor
                    ),
                    new CCGetProFeature(
                            CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Misdirection_Prevention)),
                            CCResourceManager.kResources().getDrawable(DrawableNames.ic_mail_lock_24px),
                            CanaryCoreThemeManager.kTheme().systemOrangeColor
                    )
            );
        }
        return proToProPlusPlanFeatures;
    }

    /**
     * Wraps the CCFeature constructor and passes every argument through unchanged. The two Object
     * parameters let callers pass either a resource id from getIdForSTR or a literal string, as
     * the last main-catalog entry does. unlockGroup is a bit mask tested by isFeatureUnlocked, and
     * the list holds event names or is null.
     */
    public static CCFeature kNewFeature(
            Object value,
            Object value2,
            CCDrawable drawable,
            CCFeatureType featureType,
            int unlockGroup,
            boolean isNew,
            boolean isMac,
            ArrayList<String> arrayList
    ) {
        return new CCFeature(value, value2, drawable, featureType, unlockGroup, isNew, isMac, arrayList);
    }

    /**
     * Fixed order of fourteen types, used by newFeatures and oldFeatures; each call returns a new
     * list, so callers may change it freely. Every type here has an entry in allFeatures, which
     * those methods rely on because they use the lookup without a null check.
     */
    public static ArrayList<CCFeatureType> orderedFeatures() {
        ArrayList<CCFeatureType> arrayList = new ArrayList<>();
        arrayList.add(CCFeatureType.kFeatureTypeContactProfiles);
        arrayList.add(CCFeatureType.kFeatureTypeCalendar);
        arrayList.add(CCFeatureType.kFeatureTypeDarkCompose);
        arrayList.add(CCFeatureType.kFeatureTypeFavorites);
        arrayList.add(CCFeatureType.kFeatureTypePinEmails);
        arrayList.add(CCFeatureType.kFeatureTypeComposeSuggestions);
        arrayList.add(CCFeatureType.kFeatureTypeThreadActions);
        arrayList.add(CCFeatureType.kFeatureTypeNotificationSounds);
        arrayList.add(CCFeatureType.kFeatureTypeAttachmentsBrowser);
        arrayList.add(CCFeatureType.kFeatureTypeEncryption);
        arrayList.add(CCFeatureType.kFeatureTypePushNotifications);
        arrayList.add(CCFeatureType.kFeatureTypeReadReceipts);
        arrayList.add(CCFeatureType.kFeatureTypeTemplates);
        arrayList.add(CCFeatureType.kFeatureTypeSnoozeTimes);
        return arrayList;
    }

    /**
     * Ten-type order used by features(): the fourteen types of orderedFeatures minus Calendar,
     * Notification Sounds, Attachments Browser and Push Notifications, with the rest kept in the
     * same relative order.
     */
    public static ArrayList<CCFeatureType> orderedFeaturesForAndroid() {
        ArrayList<CCFeatureType> arrayList = new ArrayList<>();
        arrayList.add(CCFeatureType.kFeatureTypeContactProfiles);
        arrayList.add(CCFeatureType.kFeatureTypeDarkCompose);
        arrayList.add(CCFeatureType.kFeatureTypeFavorites);
        arrayList.add(CCFeatureType.kFeatureTypePinEmails);
        arrayList.add(CCFeatureType.kFeatureTypeComposeSuggestions);
        arrayList.add(CCFeatureType.kFeatureTypeThreadActions);
        arrayList.add(CCFeatureType.kFeatureTypeEncryption);
        arrayList.add(CCFeatureType.kFeatureTypeReadReceipts);
        arrayList.add(CCFeatureType.kFeatureTypeTemplates);
        arrayList.add(CCFeatureType.kFeatureTypeSnoozeTimes);
        return arrayList;
    }

    public int colorForFeature(int featureType) {
        throw new RuntimeException("Stub!!");
    }

    public void didRecordEvent(String eventName) {
        throw new RuntimeException("Stub!!");
    }
    
    public boolean shouldShowFeatureSection() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Collects the discover features the user has finished, in discoverFeatures order. An entry
     * counts only if it has trigger events, is flagged isMac and reports isCompleted(). Together
     * with tryNowFeatures, the result splits the eligible discover features into done and not
     * done.
     */
    public ArrayList<CCFeature> completedFeatures() {
        ArrayList<CCFeature> arrayList = new ArrayList<>();
        for (CCFeatureType featureType : discoverFeatures()) {
            CCFeature cCFeature = allFeatures().get(featureType);
            // The lookup is used without a null check, so every type returned by discoverFeatures
            // must have a main-catalog entry; all nine currently do, and all nine were built with
            // isMac true.
            if (cCFeature.triggerEvents != null && cCFeature.isMac && cCFeature.isCompleted()) {
                arrayList.add(cCFeature);
            }
        }
        return arrayList;
    }

    /**
     * The nine types shown in the discover section, in display order. completedFeatures,
     * tryNowFeatures and both progress methods iterate this list, so adding a type here changes
     * all four and the progress denominator.
     */
    public ArrayList<CCFeatureType> discoverFeatures() {
        ArrayList<CCFeatureType> arrayList = new ArrayList<>();
        arrayList.add(CCFeatureType.kFeatureTypeDashboard);
        arrayList.add(CCFeatureType.kFeatureTypeReadReceipts);
        arrayList.add(CCFeatureType.kFeatureTypeFavorites);
        arrayList.add(CCFeatureType.kFeatureTypePinEmails);
        arrayList.add(CCFeatureType.kFeatureTypeTemplates);
        arrayList.add(CCFeatureType.kFeatureTypeContactProfiles);
        arrayList.add(CCFeatureType.kFeatureTypeBulkCleaner);
        arrayList.add(CCFeatureType.kFeatureTypeThreadActions);
        arrayList.add(CCFeatureType.kFeatureTypeEncryption);
        return arrayList;
    }

    /**
     * Returns null for a type missing from the main catalog, such as Add Account, which exists
     * only in the card catalog; a null type throws NullPointerException because ConcurrentHashMap
     * rejects null keys.
     */
    public CCFeature featureForType(CCFeatureType type) {
        return allFeatures().get(type);
    }

    /**
     * Returns the fraction of eligible discover features that are completed, from 0 to 1. Example:
     * if all nine pass the filter and three are completed, the result is 3 / 9 ≈ 0.333.
     */
    public float featureProgress() {
        float completed = 0.0f;
        float total = 0.0f;
        for (CCFeatureType type : discoverFeatures()) {
            CCFeature feature = this.allFeatures().get(type);
            // Unlike completedFeatures, this filter tolerates a missing entry and does not check
            // isMac, so the two can count different sets if those flags change.
            if (feature != null && feature.triggerEvents != null) {
                total += 1.0f;
                completed += (float) (feature.isCompleted() ? 1 : 0);
            }
        }
        // When no feature passes the filter, total is 0 and the float division gives NaN rather
        // than throwing.
        return completed / total;
    }

    /**
     * Computes the same count as featureProgress and returns it as a whole-number percentage
     * string.
     */
    public String featureProgressString() {
        float completed = 0.0f;
        float total = 0.0f;
        for (CCFeatureType type : discoverFeatures()) {
            CCFeature feature = this.allFeatures().get(type);
            if (feature != null && feature.triggerEvents != null) {
                total += 1.0f;
                completed += (float) (feature.isCompleted() ? 1 : 0);
            }
        }
        // Multiplying before dividing and then casting to int truncates the result: 3 of 9 gives
        // 300 / 9 = 33.33, shown as "33", and 2 of 9 gives "22". With total 0, the NaN result
        // casts to 0, giving "0".
        return "" + ((int) ((completed * 100.0f) / total));
    }

    /**
     * Returns the main-catalog entries in orderedFeaturesForAndroid order, with no filtering by
     * flags or completion; the list is raw-typed but holds only CCFeature values, none of them
     * null, since all ten types are catalogued.
     */
    public ArrayList features() {
        ArrayList features = new ArrayList();
        for (CCFeatureType type : orderedFeaturesForAndroid()) {
            features.add(allFeatures().get(type));
        }
        return features;
    }

    /**
     * Builds the inbox card list from orderedFeatureCardList, looking each type up in the card
     * catalog. A card is kept only if it is not the shared-account card, was not dismissed with
     * maybe later and is not completed; for Copilot, the copilot manager must also allow showing
     * it.
     */
    public ArrayList featuresForInboxCards() {
        ArrayList features = new ArrayList();
        // Preferences are read once before the loop, so a change made while the list is being
        // built is seen only on the next call.
        int maybeLater = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_MAYBE_LATER_BTN);
        for (CCFeatureType type : orderedFeatureCardList()) {
            // bit set per feature type when the user chose "maybe later" on its card
            boolean maybeLaterShift = CCNullSafety.intToBool(maybeLater & (1 << type.getI()));
            // Every type in orderedFeatureCardList has a card-catalog entry, which matters because
            // feature is used without a null check.
            CCFeature feature = getAllFeaturesForCards().get(type);
            // Worked example: for Templates, if getI() returned 3 and the stored mask were 8, bit
            // 3 would be set, so the card would be skipped; with mask 0 it is shown unless
            // isCompleted() is true. Java uses only the low five bits of a shift count, so a
            // getI() of 35 would test bit 3. The Add Shared Account card is excluded here whatever
            // its state.
            if (((feature.type != CCFeatureType.kFeatureTypeCopilot || CanaryCoreCopilotManager.kCopilot().canShowCopilotPreference()) && feature.type != CCFeatureType.kFeatureTypeAddAddSharedAccount && !maybeLaterShift) && !feature.isCompleted()) {
                features.add(feature);
            }
        }
        return features;
    }

    /**
     * Chooses a theme color string per feature by checking ten types in turn. Favorites and Pin
     * Emails share orange, Thread Actions and Bulk Cleaner share green, Contact Profiles shares
     * blue with Read Receipts, and Encryption and Add Shared Account both use the feature card
     * color.
     */
    public String getColorForFeature(CCFeatureType featureType) {
        if (featureType == CCFeatureType.kFeatureTypeDashboard) {
            return CanaryCoreThemeManager.kTheme().themeColor;
        }
        if (featureType == CCFeatureType.kFeatureTypeReadReceipts) {
            return CanaryCoreThemeManager.kTheme().systemBlueColor;
        }
        if (featureType == CCFeatureType.kFeatureTypeFavorites) {
            return CanaryCoreThemeManager.kTheme().systemOrangeColor;
        }
        if (featureType == CCFeatureType.kFeatureTypePinEmails) {
            return CanaryCoreThemeManager.kTheme().systemOrangeColor;
        }
        if (featureType == CCFeatureType.kFeatureTypeTemplates) {
            return CanaryCoreThemeManager.kTheme().systemPurpleColor;
        }
        if (featureType == CCFeatureType.kFeatureTypeContactProfiles) {
            return CanaryCoreThemeManager.kTheme().systemBlueColor;
        }
        if (featureType == CCFeatureType.kFeatureTypeBulkCleaner) {
            return CanaryCoreThemeManager.kTheme().systemGreenColor;
        }
        if (featureType == CCFeatureType.kFeatureTypeEncryption) {
            return CanaryCoreThemeManager.kTheme().featureCardColor;
        }
        if (featureType == CCFeatureType.kFeatureTypeThreadActions) {
            return CanaryCoreThemeManager.kTheme().systemGreenColor;
        }
        if (featureType == CCFeatureType.kFeatureTypeAddAddSharedAccount) {
            return CanaryCoreThemeManager.kTheme().featureCardColor;
        }
        // Any other type, such as Copilot or Add Account, falls back to system blue, the same
        // color as Read Receipts.
        return CanaryCoreThemeManager.kTheme().systemBlueColor;
    }

    /**
     * Looks the type up in the main catalog only, so card-catalog groups never affect the answer.
     */
    public boolean isFeatureUnlocked(CCFeatureType type) {
        CCFeature feature = allFeatures().get(type);
        if (feature != null) {
            // ANDs the feature's group with the current mask, and any shared bit unlocks the
            // feature. Example: Pin Emails has group 62, so with accessType 2, 62 & 2 = 2 and it
            // is unlocked; Contact Profiles has 56, so 56 & 2 = 0 and it is locked.
            return (feature.unlockGroup & accessType) >= 1;
        }
        // Types without a main-catalog entry, such as Add Account or Add Shared Account, are
        // treated as unlocked; a null type throws from ConcurrentHashMap.get instead of reaching
        // this line.
        return true;
    }

    public boolean useNewOnboarding() {
        return true;
    }
    
    public boolean useNewPremium() {
        throw new RuntimeException("Stub!!");
    }

    /**
     * Collects, in orderedFeatures order, the entries flagged both isMac and isNew. With the flags
     * passed in allFeatures(), that gives seven entries: Contact Profiles, Calendar, Dark Compose,
     * Favorites, Pin Emails, Thread Actions and Notification Sounds.
     */
    public ArrayList newFeatures() {
        ArrayList<CCFeature> arrayList = new ArrayList<>();
        for (CCFeatureType featureType : orderedFeatures()) {
            CCFeature cCFeature = allFeatures().get(featureType);
            if (cCFeature.isMac && cCFeature.isNew) {
                arrayList.add(cCFeature);
            }
        }
        return arrayList;
    }

    /**
     * Counterpart of newFeatures: the isMac entries with isNew false. With the flags above, these
     * are Encryption, Push Notifications, Read Receipts, Templates and Snooze Times, and entries
     * with isMac false appear in neither list.
     */
    public ArrayList oldFeatures() {
        ArrayList<CCFeature> arrayList = new ArrayList<>();
        for (CCFeatureType featureType : orderedFeatures()) {
            CCFeature cCFeature = allFeatures().get(featureType);
            if (cCFeature.isMac && !cCFeature.isNew) {
                arrayList.add(cCFeature);
            }
        }
        return arrayList;
    }

    /**
     * Fixed order of the six inbox card types for featuresForInboxCards; all six are keys of the
     * card catalog, and Add Shared Account is listed even though featuresForInboxCards drops it.
     */
    public ArrayList<CCFeatureType> orderedFeatureCardList() {
        ArrayList<CCFeatureType> arrayList = new ArrayList<>();
        arrayList.add(CCFeatureType.kFeatureTypeAddAccount);
        arrayList.add(CCFeatureType.kFeatureTypeAddAddSharedAccount);
        arrayList.add(CCFeatureType.kFeatureTypeReadReceipts);
        arrayList.add(CCFeatureType.kFeatureTypeTemplates);
        arrayList.add(CCFeatureType.kFeatureTypeBulkCleaner);
        arrayList.add(CCFeatureType.kFeatureTypeDashboard);
        return arrayList;
    }

    /**
     * Lists the discover features that are eligible but not yet done, in discoverFeatures order,
     * using the same eligibility rule as completedFeatures: trigger events present and isMac set.
     */
    public ArrayList<CCFeature> tryNowFeatures() {
        ArrayList<CCFeature> arrayList = new ArrayList<>();
        for (CCFeatureType type : discoverFeatures()) {
            CCFeature feature = this.allFeatures().get(type);
            // The empty branch drops ineligible entries; only the else-if adds to the list, and
            // only for entries whose isCompleted() is false.
            if (feature.triggerEvents == null || !feature.isMac) {
            }
            else if (!feature.isCompleted()) {
                arrayList.add(feature);
            }
        }
        return arrayList;
    }

    /**
     * Returns ordered instruction lines for a feature. The first nine types, which are the
     * discover features, use localized strings resolved on every call; the later types use fixed
     * lines that are already numbered. Types with no branch, such as Send Later or Add Account,
     * get an empty list, never null.
     */
    public ArrayList<String> tutorialStepsForFeature(CCFeatureType featureType) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (featureType == CCFeatureType.kFeatureTypeDashboard) {
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Go_to_Home)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tap_on_Dashboard)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_an_overview_of_your_Inbox)));
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeReadReceipts) {
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Send_an_email)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Get_notification_when_email_is_read)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Review_Read_Activity)));
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeFavorites) {
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Go_to_Favorites)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tap_on_button)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tap_on_heart)));
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypePinEmails) {
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Swipe_right_on_any_email)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tap_on_Pin)));
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeTemplates) {
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Go_to_Settings_Composing_Templates)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tap_on_button)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Edit_save_template)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Use_template_via_Compose)));
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeContactProfiles) {
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Open_any_email)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tap_on_Details)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tap_on_the_Contact)));
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeBulkCleaner) {
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tap_on_Home_Edit)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Choose_Auto_Select_Unimportant)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Scroll_to_automatically_select_emails_for_deletion)));
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeThreadActions) {
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Go_to_Settings_General_Thread_Actions)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Tap_on_any_action_to_customize)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Preview_new_actions)));
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeEncryption) {
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Go_to_Compose)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Enable_SecureSend)));
            arrayList.add(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Send_email)));
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeCopilot) {
            // These literal lines do not go through localization, so they appear in English in
            // every locale and carry their own step numbers, unlike the localized steps above.
            arrayList.add("1. Go to Compose");
            arrayList.add("2. Tap on magic icon or type 'ccc' to open Copilot");
            arrayList.add("3. Write what you want to say, eg 'Congratulate Neil for landing on the moon!', or simply select whether you'd like to reply positively or otherwise");
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeCalendar) {
            arrayList.add("1. Go to Home");
            arrayList.add("2. Tap on Calender");
            arrayList.add("3. Access all your events");
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeDarkCompose) {
            arrayList.add("1. Go to Compose");
            arrayList.add("2. Compose an Email");
            arrayList.add("3. Enjoy seamless transition between light and dark mode");
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeComposeSuggestions) {
            arrayList.add("1. Go to Compose");
            arrayList.add("2. Compose an Email");
            arrayList.add("3. Get email suggestions based on your recent conversations");
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeNotificationSounds) {
            arrayList.add("1. Go to Settings > Notifications");
            arrayList.add("2. Tap on Sound to customize");
            arrayList.add("3. Select any of available sounds");
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypePushNotifications) {
            arrayList.add("1. Go to Settings > Notifications");
            arrayList.add("2. Tap on Notifications Type");
            arrayList.add("3. Select Push option");
            return arrayList;
        } else if (featureType == CCFeatureType.kFeatureTypeSnoozeTimes) {
            arrayList.add("1. Go to Settings > General");
            arrayList.add("2. Tap on Snooze Times");
            arrayList.add("3. Change snooze time of any option");
            return arrayList;
        } else if (featureType != CCFeatureType.kFeatureTypeAttachmentsBrowser) {
            return arrayList;
        } else {
            arrayList.add("1. Open an email");
            arrayList.add("2. Browse any attachment");
            return arrayList;
        }
    }

    /**
     * Replaces the unlock mask for this instance only; the static catalogs are left as they are,
     * so only lock checks change.
     */
    public void updateFeatureAccessType(int accessType) {
        this.accessType = accessType;
        // The mask is assigned before posting, so listeners that call isFeatureUnlocked in
        // response read the new value; the notification carries no payload, so listeners must
        // query the state themselves.
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationFeatureLockUpdated, (Object) null);
    }

    /**
     * Returns the video name for a feature. Fifteen types have their own name, and some differ
     * from the type name: Pin Emails gives "Pinned" and Encryption gives "SecureSend".
     */
    public String videoForFeature(CCFeatureType featureType) {
        if (featureType == CCFeatureType.kFeatureTypeDashboard) {
            return "Dashboard";
        }
        if (featureType == CCFeatureType.kFeatureTypeReadReceipts) {
            return "ReadReceipts";
        }
        if (featureType == CCFeatureType.kFeatureTypeFavorites) {
            return "Favorites";
        }
        if (featureType == CCFeatureType.kFeatureTypePinEmails) {
            return "Pinned";
        }
        if (featureType == CCFeatureType.kFeatureTypeTemplates) {
            return "Templates";
        }
        if (featureType == CCFeatureType.kFeatureTypeContactProfiles) {
            return "ContactProfile";
        }
        if (featureType == CCFeatureType.kFeatureTypeBulkCleaner) {
            return "BulkCleaner";
        }
        if (featureType == CCFeatureType.kFeatureTypeThreadActions) {
            return "ThreadActions";
        }
        if (featureType == CCFeatureType.kFeatureTypeEncryption) {
            return "SecureSend";
        }
        if (featureType == CCFeatureType.kFeatureTypeCopilot) {
            return "Copilot";
        }
        if (featureType == CCFeatureType.kFeatureTypePushNotifications) {
            return "PushNotifications";
        }
        if (featureType == CCFeatureType.kFeatureTypeComposeSuggestions) {
            return "ComposeSuggestions";
        }
        if (featureType == CCFeatureType.kFeatureTypeDarkCompose) {
            return "DarkCompose";
        }
        if (featureType == CCFeatureType.kFeatureTypeSnoozeTimes) {
            return "SnoozeTimes";
        }
        if (featureType == CCFeatureType.kFeatureTypeNotificationSounds) {
            return "NotificationSounds";
        }
        // Unmatched types, such as Calendar or Attachments Browser, get the Dashboard video, so
        // the result is never null or empty.
        return "Dashboard";
    }
}
