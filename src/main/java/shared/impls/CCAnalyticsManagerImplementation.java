/*
 * Shared base of the platform's analytics. Subclasses supply tracking of events, screens and user
 * properties, the messenger and log zipping, and the concrete methods here build on those calls.
 * validate reads the analytics preference and calls setup or unsetup. The hasSetup and
 * hasSetupIntercom flags and the property cache are state shared by the subclass and this class.
 * Most reports go through trackEvent and updateUserProperty, so whether they are sent is up to the
 * subclass. saveAnrReport also writes to the log and to crash reporting directly, and createTicket
 * posts straight to the support server and answers through its block.
 */
package shared.impls;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreNetworkManager;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.CompletionBlock;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCNullSafety;
import objects.blocks.CCZendeskLogFileBlock;

import org.json.JSONObject;

import shared.CCLog;

/**
 * Analytics: event, screen and user-property tracking and the support messenger. Tracking runs
 * only while the user allows analytics (validate turns it on and off); the names below are the
 * events, properties and in-app actions the app reports.
 */
public abstract class CCAnalyticsManagerImplementation {
    // In-app actions, handed to handleAction by feature cards and tutorials
    public static final String kAnalyticsActionAddAnotherAccount = "add_another_account";
    public static final String kAnalyticsActionAddFavorite = "add_favorite";
    public static final String kAnalyticsActionAddTemplate = "add_template";
    public static final String kAnalyticsActionBulkCleaner = "bulk_cleaner";
    public static final String kAnalyticsActionCompose = "compose";
    public static final String kAnalyticsActionContactProfile = "contact_profile";
    public static final String kAnalyticsActionCustomizeSwipes = "customize_swipes";
    public static final String kAnalyticsActionCustomizeThreadActions = "customize_thread_actions";
    public static final String kAnalyticsActionDashboard = "dashboard";
    public static final String kAnalyticsActionOpenReadReceipts = "open_read_receipts";
    /** Followed by "_" and the thread id. */
    public static final String kAnalyticsActionOpenThread = "open_thread";
    public static final String kAnalyticsActionPinEmail = "pin_email";
    public static final String kAnalyticsActionSendEncryptedMail = "send_encrypted_mail";
    public static final String kAnalyticsActionSendReadEmail = "send_read_email";
    public static final String kAnalyticsActionTrackingEmail = "tracking_email";

    // User properties (at most 24 characters) and events
    public static final String kAnalyticsPropertyCopilotDisable = "copilot_disable";
    public static final String kAnalyticsPropertyCurrentVersion = "current_version";
    public static final String kAnalyticsPropertyDeviceID = "device_id";
    public static final String kAnalyticsPropertyEnabledAnalytics = "enabled_analytics";
    public static final String kAnalyticsPropertyEnabledNotifications = "enabled_notifications";
    public static final String kAnalyticsPropertyEnabledReadReceipts = "enabled_read_receipts";
    /**
     * The value is kept to 24 characters to stay within the limit stated above, so it is shorter
     * than the constant's name.
     */
    public static final String kAnalyticsPropertyEnabledRetentionNotifications = "enabled_retention_notifs";
    public static final String kAnalyticsPropertyEncryptionMode = "encryption_mode";
    public static final String kAnalyticsPropertyHasEmails = "has_emails";
    public static final String kAnalyticsPropertyHasNewsletters = "has_newsletters";
    public static final String kAnalyticsPropertyHasPurchased = "has_purchased";
    public static final String kAnalyticsPropertyHasTrackedEmails = "has_tracked_emails";
    public static final String kAnalyticsPropertyInviteAccepted = "invite_accepted";
    public static final String kAnalyticsPropertyInviteSent = "invite_sent";
    public static final String kAnalyticsPropertyNumAccounts = "num_accounts";
    public static final String kAnalyticsPropertyNumPinned = "num_pinned";
    public static final String kAnalyticsPropertyNumTemplates = "num_templates";
    public static final String kAnalyticsPropertyReadSecureMail = "read_secure_mail";
    public static final String kAnalyticsPropertySendSecureAttachments = "send_secure_attachments";
    public static final String kAnalyticsPropertySendSecureMail = "send_secure_mail";
    public static final String kAnalyticsPropertyTestFlight = "test_flight";
    /**
     * Exactly 24 characters, the longest a property name may be under the limit above.
     */
    public static final String kAnalyticsPropertyUsingAutoRecipientsCc = "using_auto_recipients_cc";
    public static final String kAnalyticsPropertyUsingCopilotForInbox = "using_copilot_for_inbox";
    public static final String kAnalyticsPropertyUsingCopilotSummary = "using_copilot_summary";
    public static final String kEventSendMessageFailed = "send_message_failed";
    public static final String kEventSignInFail = "sign_in_fail";
    public static final String kEventAddAccountEmail = "add_account_email";
    public static final String kEventAddAccountWelcome = "add_account_welcome";
    /**
     * Sent by saveAnrReport after the report has been logged and recorded.
     */
    public static final String kEventAnr = "anr";
    /**
     * Target of createTicket's POST; the reply is read as JSON and its "status" field decides
     * success.
     */
    public static final String kSupportTicketUrl = "https://support.mailservice.example/ticket";

    /**
     * appendUidInUrlIfNeeded reads this flag and adds no uid while it is false. In this class only
     * unsetupIntercom writes a flag, so keeping both flags in step with setup and unsetup falls to
     * the subclass.
     */
    protected volatile boolean hasSetup;
    protected volatile boolean hasSetupIntercom;
    /**
     * Last value sent for each user property, so an unchanged value is not sent again.
     */
    protected final ConcurrentHashMap<String, Object> cachedProperties = new ConcurrentHashMap<>();

    public abstract void appOpened();

    /**
     * Runs an in-app action; false when the action is unknown.
     */
    public abstract boolean handleAction(String action);

    public abstract void logZipFilesWithAdditionalAttachments(ArrayList files, CCZendeskLogFileBlock completion);

    public abstract void setup();

    public abstract void setupIntercom();

    public abstract void showMessenger();

    public abstract void trackEvent(String eventName);

    public abstract void trackEvent(String eventName, int numEvents);

    public abstract void trackEvent(String eventName, ConcurrentHashMap eventParameters);

    public abstract void trackScreen(String screenName, Object context);

    public abstract void unsetup();

    public abstract void updateUserProperty(String propertyName, Object value);

    /**
     * Turns tracking on or off to follow the user's analytics preference.
     */
    public void validate() {
        // The preference is read on each call, so calling validate again after the user changes it
        // brings tracking into line. setup or unsetup is called even when tracking is already in
        // that state, so a subclass must tolerate repeated calls.
        if (CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_ANALYTICS)) {
            setup();
        } else {
            unsetup();
        }
    }

    /**
     * Sends the properties that describe this install.
     */
    public void updateUser() {
        // All three go through updateUserProperty, so the subclass may drop a value that matches
        // the one held in cachedProperties.
        updateUserProperty(kAnalyticsPropertyDeviceID, CanaryCorePreferencesManager.kPreferences().deviceID());
        updateUserProperty(kAnalyticsPropertyCurrentVersion, CanaryCoreUtilitiesManager.kUtils().packageVersion());
        updateUserProperty(kAnalyticsPropertyEnabledAnalytics, CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_USE_ANALYTICS));
    }

    public void unsetupIntercom() {
        hasSetupIntercom = false;
    }

    /**
     * While tracking is on, adds this install's id to a support or help link so the page can tell
     * who asks.
     */
    public String appendUidInUrlIfNeeded(String url) {
        String deviceId = CanaryCorePreferencesManager.kPreferences().deviceID();
        // A null url, tracking not set up, or a missing or empty device id returns the url
        // unchanged.
        if (url == null || !hasSetup || deviceId == null || deviceId.isEmpty()) {
            return url;
        }
        // The separator depends on whether a query already exists. For example, "/help" with id "a
        // b" gives "/help?uid=a+b", and "/help?lang=en" gives "/help?lang=en&uid=a+b", because
        // URLEncoder turns the space into "+".
        return url + (url.contains("?") ? "&" : "?") + "uid=" + URLEncoder.encode(deviceId, StandardCharsets.UTF_8);
    }

    /**
     * Only the address's domain is reported.
     */
    public void recordAddAccountEmail(String email, String platform) {
        ConcurrentHashMap<String, Object> parameters = new ConcurrentHashMap<>();
        parameters.put("platform", platform);
        // A null address, or one with no "@", sends only the platform.
        if (email != null && email.contains("@")) {
            parameters.put("domain", email.substring(email.lastIndexOf('@') + 1).toLowerCase());
        }
        trackEvent(kEventAddAccountEmail, parameters);
    }

    public void recordAddAccountEventForWelcomeFlowWithAccount(String account, boolean success, String platform) {
        ConcurrentHashMap<String, Object> parameters = new ConcurrentHashMap<>();
        // The event carries two parameters, the platform and the success flag.
        parameters.put("platform", platform);
        parameters.put("success", success);
        trackEvent(kEventAddAccountWelcome, parameters);
    }

    public void recordGoogleAnalyticsEvent(String eventName) {
        trackEvent(eventName);
    }

    /**
     * Sends an "app not responding" report, with the dump of every thread, to crash reporting.
     */
    public void saveAnrReport(Throwable error, String report) {
        CCLog.e("[ANR]", report, error);
        CanaryCoreFirebaseManager.kFirebase().recordLog(report);
        // recordException takes an Exception, so any other Throwable, such as an Error, is wrapped
        // in a new Exception that keeps the original as its cause.
        CanaryCoreFirebaseManager.kFirebase().recordException(error instanceof Exception ? (Exception) error : new Exception(error));
        trackEvent(kEventAnr);
    }

    /**
     * Sends a support ticket with the app's logs and the given attachments zipped; the block gets
     * whether the support server took it.
     */
    public void createTicket(String email, String subject, String message, ArrayList attachments, CompletionBlock block) {
        // This block runs when zipping finishes. zipped says whether zip holds the archive;
        // without it the ticket is still sent, only without logs.
        logZipFilesWithAdditionalAttachments(attachments, (zipped, zip) -> {
            JSONObject ticket = new JSONObject();
            try {
                ticket.put("email", email);
                ticket.put("subject", subject);
                ticket.put("message", message);
                ticket.put("device_id", CanaryCorePreferencesManager.kPreferences().deviceID());
                ticket.put("version", CanaryCoreUtilitiesManager.kUtils().packageVersion());
                if (zipped && zip != null) {
                    // The whole archive is read into memory and Base64-encoded into the JSON,
                    // which makes it about a third larger; a read failure lands in the catch
                    // below.
                    ticket.put("logs", Base64.getEncoder().encodeToString(Files.readAllBytes(zip.toPath())));
                }
            } catch (Exception e) {
                CCLog.e("[Support]", "Couldn't build the ticket: " + e.getMessage());
                // Building failed, so the block gets false and the method returns before anything
                // is posted, which keeps the block to a single call.
                block.call(false);
                return;
            }
            // The block gets true only when the post reports no error and the reply's "status"
            // field reads 200.
            CanaryCoreNetworkManager.kNetwork().post(kSupportTicketUrl, ticket, (error, response) ->
                    block.call(error == null && CCNullSafety.getJSONInt(CCNullSafety.newJSONObject(response), "status") == 200));
        });
    }

    /**
     * Whether any account adds auto recipients as Cc (type 1).
     */
    public void updateAutoRecipientAnalytics() {
        // The stored value is expected to be a map whose values are auto-recipient types.
        Object stored = CanaryCorePreferencesManager.kPreferences().objectForKey(CanaryCorePreferencesManager.KEY_PREFS_AUTO_RECIPIENTS);
        boolean usingCc = false;
        // A missing value, anything that is not a Map, and values that are not numbers all count
        // as not using Cc.
        if (stored instanceof Map) {
            for (Object type : ((Map) stored).values()) {
                // The OR keeps the result true once any value equals 1. For example, values {0, 1}
                // give true and {0, 2} give false.
                usingCc |= type instanceof Number && ((Number) type).intValue() == 1;
            }
        }
        updateUserProperty(kAnalyticsPropertyUsingAutoRecipientsCc, usingCc);
    }
}
