/*
 * Keeps per-user feature usage in a key-value store named EventsDB. record marks an event as seen
 * once, under an io.canary.event-prefixed key. increment keeps a raw counter, and both report to
 * analytics. knownNotifications lists onboarding and offer notifications whose checks read those
 * flags, counts and the install date. validateNotification schedules a valid one through the
 * notifier and then marks it under an io.canary.notification-prefixed key, so it is scheduled at
 * most once. One shared instance comes from kEvents, and its store cache shrinks when the memory
 * manager signals pressure.
 */
package managers;

import databases.KeyValueDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import managers.firebase.CanaryCoreFirebaseManager;
import managers.pgp.CanaryCorePGPManager;
import managers.server.CanaryCoreTrackingManager;

import objects.CCEventNotification;
import objects.CCEventsNotifier;
import objects.CCNullSafety;
import objects.enumerations.EventNotificationType;

import shared.CCAnalyticsManager;
import shared.CCLog;
import shared.impls.CCMemoryManagerImplementation;

public class CanaryCoreEventsManager {
    /**
     * Event and feature names. record stores them as flags through kEventKey, increment and
     * numEvents use them as raw counter keys, and the same strings are sent to analytics.
     */
    public static String kEventAddSharedAccount = "addSharedAccount";
    public static String kEventAddedAnotherAccount = "addedAnotherAccount";
    public static String kEventCancelScheduleMail = "cancelScheduleMail";
    public static String kEventMarkNotImportantFromCopilotChat = "markNotImportantSenderFromCopilotChat";
    public static String kEventMarkNotImportantSender = "markNotImportantSender";
    public static String kEventReadFromCopilotChat = "readFromCopilotChat";
    public static String kEventReadFromImportantItems = "readFromImportantItems";
    public static String kEventReplyFromCopilotChat = "replyFromCopilotChat";
    public static String kEventReplyFromImportantItems = "replyFromImportantItems";
    public static String kEventRescheduleMailFail = "rescheduleMailFail";
    public static String kEventRescheduleMailSuccess = "rescheduleMailSuccess";
    public static String kEventScheduleMailFail = "scheduleMailFail";
    public static String kEventScheduleMailSuccess = "scheduleMailSuccess";
    public static String kEventSeeAllImportantItems = "seeAllImportantItems";
    public static String kEventUseCopilotChat = "useCopilotChat";
    public static String kEventUseCopilotChatNo = "useCopilotChatNo";
    public static String kEventUseCopilotChatQuery = "useCopilotChatQuery";
    public static String kEventUseCopilotChatYes = "useCopilotChatYes";
    public static String kEventUseCopilotShowImportantMailsToRead = "copilotChatUseShowImportantMailsToRead";
    public static String kEventUseCopilotShowImportantMailsToReply = "copilotChatUseShowImportantMailsToReply";
    public static String kEventUseCopilotShowTrackedMail = "copilotChatShowTrackedMail";
    public static String kEventUseCopilotShowUnsubscribe = "copilotChatShowUnsubscribe";
    public static String kEventUseCopilotShowUpcomingEvent = "copilotChatShowUpcomingEvents";
    public static String kFeatureDiscovered = "featureDiscovered";
    public static String kFeatureEventAddedAccount = "addedAccount";
    public static String kFeatureEventAddedExchangeAccount = "addedExchangeAccount";
    public static String kFeatureEventAddedFavorite = "addedFavorite";
    public static String kFeatureEventAddedTemplate = "addedTemplate";
    public static String kFeatureEventAppOpened = "appOpened";
    public static String kFeatureEventAutoPGP = "autoPGP";
    public static String kFeatureEventBulkCleaner = "bulkCleaner";
    public static String kFeatureEventContactProfile = "contactProfile";
    public static String kFeatureEventCopilot = "copilotCard";
    public static String kFeatureEventCopilotCancelled = "copilotCancelled";
    public static String kFeatureEventCopilotFailed = "copilotFailed";
    public static String kFeatureEventCopilotGenerated = "copilotGenerated";
    public static String kFeatureEventCopilotLooksGood = "copilotLooksGood";
    public static String kFeatureEventCopilotOpened = "copilotOpened";
    public static String kFeatureEventCopilotSummaryFailed = "copilotSummaryFailed";
    public static String kFeatureEventCopilotSummaryGenerated = "copilotSummaryGenerated";
    public static String kFeatureEventCopilotTryAgain = "copilotTryAgain";
    public static String kFeatureEventCustomSwipes = "customSwipes";
    public static String kFeatureEventCustomThreadActions = "customThreadActions";
    public static String kFeatureEventDashboard = "openedDashboard";
    public static String kFeatureEventFetchNotifications = "fetchNotifications";
    public static String kFeatureEventFirstOpen = "firstOpen";
    public static String kFeatureEventFollowup = "followUp";
    public static String kFeatureEventHasTrackedEmails = "hasTrackedEmails";
    public static String kFeatureEventManualAddedKeys = "manualAddedKeys";
    public static String kFeatureEventManualPGP = "manualPGP";
    public static String kFeatureEventPinEmail = "pinEmail";
    public static String kFeatureEventPurchaseStarted = "purchaseStarted";
    public static String kFeatureEventPurchased = "purchased";
    public static String kFeatureEventPushNotifications = "pushNotifications";
    public static String kFeatureEventRatedNegative = "ratedNegative";
    public static String kFeatureEventRatedPositive = "ratedPositive";
    public static String kFeatureEventReadEmail = "readEmail";
    public static String kFeatureEventReadEncrypted = "readEncrypted";
    public static String kFeatureEventReadNotification = "readNotification";
    public static String kFeatureEventReadNotificationsPane = "openedReadNotificationsPane";
    public static String kFeatureEventReviewShow = "reviewShow";
    public static String kFeatureEventSawPaywall = "sawPaywall";
    public static String kFeatureEventSawRatingPopup = "sawRatingPopup";
    public static String kFeatureEventSearch = "searched";
    public static String kFeatureEventSentEmail = "sentEmail";
    public static String kFeatureEventSentEncrypted = "sentEncrypted";
    public static String kFeatureEventSentTrackedEmail = "sentTrackedEmail";
    public static String kFeatureEventSmartFilter = "smartFilter";
    public static String kFeatureEventSnooze = "snooze";
    public static String kFeatureEventSwipe = "swipe";
    public static String kFeatureEventTodo = "todo";
    public static String kFeatureEventTrialExpired = "trialExpired";
    public static String kFeatureEventValidated = "validated";

    /**
     * Builds the stored flag key for an event by adding a prefix, e.g. kEventKey("swipe") gives
     * "io.canary.event.swipe"; hasRecordedEvent, record and recordWithoutTracking all use this
     * form.
     */
    public static String kEventKey(String str) {
        return "io.canary.event" + "." + str;
    }

    /**
     * Builds the key under which validateNotification marks a notification as handled, e.g.
     * "snooze" becomes "io.canary.notification.snooze".
     */
    public static String kEventNotificationKey(String str) {
        return "io.canary.notification" + "." + str;
    }

    public ConcurrentHashMap viewDict = new ConcurrentHashMap();
    /**
     * Backing store for three kinds of entries: Boolean first-seen flags under event keys, Integer
     * counters under bare names, and Boolean handled markers under notification keys.
     */
    private KeyValueDB keyValueDB = KeyValueDB.dbWithName("EventsDB");
    /**
     * Volatile, so the double-checked lock in kEvents gives other threads a fully built instance.
     */
    private static volatile CanaryCoreEventsManager mInstance = null;
    /**
     * Must be assigned before validateNotification runs, because it is dereferenced there without
     * a null check.
     */
    public CCEventsNotifier notifier;
    /**
     * Read by installDate(), which substitutes the current time while this is null.
     */
    Date installDate;

    CanaryCoreEventsManager() {
        // Registers freeCache with the memory manager so the store can shrink its cache when
        // memory runs low.
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    /**
     * Creates the shared instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static CanaryCoreEventsManager kEvents() {
        if (mInstance == null) {
            synchronized (CanaryCoreEventsManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreEventsManager();
                }
            }
        }

        return mInstance;
    }

    public void freeCache(double factor) {
        // Passes the factor through unchanged; the store decides how much to drop.
        keyValueDB.freeCache(factor);
    }

    public boolean hasRecordedEvent(String str) {
        // A missing key means the event was never recorded and gives false; otherwise the stored
        // flag is read a second time and unboxed.
        if (keyValueDB.getObject(kEventKey(str)) != null) {
            return (Boolean) keyValueDB.getObject(kEventKey(str));
        }

        return false;
    }

    public void increment(String event) {
        // Counters live under the bare event name, not the kEventKey form, and the value is
        // unboxed, so an Integer must already be stored under that name.
        int value = (Integer) keyValueDB.getObject(event);
        keyValueDB.setObject(event, value+1);

        // Reports the new total, read back from the store: a stored 4 is written as 5 and tracked
        // as 5.
        CCAnalyticsManager.kAnalytics().trackEvent(event, numEvents(event));
        validateNotifications();
    }

    public Date installDate() {
        if (installDate != null) {
            return installDate;
        }

        // Fallback when no install date is set; a new Date for the current moment is created on
        // each such call.
        return new Date();
    }

    public ArrayList<CCEventNotification> knownNotifications() {
        // Builds a new list on every call. Each entry pairs an event name and text with a validity
        // check and a delivery-date supplier. Both are lambdas that run only when
        // validateNotification calls them, so they see flags and counts as they are at that
        // moment. Most entries are valid while their feature is unrecorded. The early-bird offer
        // needs a recorded sent email, a count of 5 or fewer under the bare sentEmail key, between
        // 24 and 48 hours since install, and automatic PGP. For example, 30 hours with 3 sends
        // passes, and 50 hours fails.
        return CCNullSafety.newList(new CCEventNotification[]{
            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_ADD_ACCOUNT,
                    kFeatureEventAddedAccount,
                    "Hi \uD83D\uDC4B Welcome to secure email.",
                    "Using Canary is easy - let’s add a mail account to get started!",
                    new ArrayList<>(),
                    () -> !hasRecordedEvent(kFeatureEventAddedAccount),
                    () -> CanaryCoreUtilitiesManager.kUtils().dateAfter(1)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_READ_TRACKING,
                    kFeatureEventReadNotification,
                    "Let’s see who’s read your email \uD83D\uDC8C",
                    "You can review read activity anytime in Canary - tap here to check it out!",
                    new ArrayList<>(),
                    () -> !CanaryCoreTrackingManager.kTrack().trackedThreads().isEmpty(),
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_BULK_CLEANER,
                    kFeatureEventBulkCleaner,
                    "Full Inbox? Let’s clear some clutter \uD83D\uDC49\uD83D\uDDD1",
                    "Just scroll and Canary will automatically identify emails for deletion!",
                    new ArrayList<>(),
                    () -> !hasRecordedEvent(kFeatureEventBulkCleaner),
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_SNOOZE,
                    kFeatureEventSnooze,
                    "Did you know you can Snooze email? \u23F0\uD83D\uDCE9",
                    "Canary lets you postpone dealing with emails till you’re ready to do so!",
                    new ArrayList<>(),
                    () -> !hasRecordedEvent(kFeatureEventSnooze),
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_SEARCH,
                    kFeatureEventSearch,
                    "Have you tried Canary’s amazing search? \uD83D\uDD0E\uD83D\uDC24",
                    "You can find ‘photos from dad’ or ‘spreadsheets from accounts’ - try it!",
                    new ArrayList<>(),
                    () -> !hasRecordedEvent(kFeatureEventSearch),
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_SWIPE,
                    kFeatureEventSwipe,
                    "Act on an email without opening it \u2714\u2709\uFE0F",
                    "Its easy - just swipe on any mail in your Inbox to deal with it!",
                    new ArrayList<>(),
                    () -> !hasRecordedEvent(kFeatureEventSwipe),
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_FOLLOWUP,
                    kFeatureEventFollowup,
                    "Waiting for a reply to an important email? \uD83D\uDE4B\u200D\u2642\uFE0F",
                    "Just tell Canary to remind you at the right time! \u2705",
                    new ArrayList<>(),
                    () -> {
                        // Valid only after more than 12 hours since install and with no follow-up
                        // recorded; at exactly 12 hours it is still invalid.
                        long diff = CanaryCoreUtilitiesManager.kUtils().hoursSinceDate(installDate());
                        return (!hasRecordedEvent(kFeatureEventFollowup) && diff > 12);
                    },
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_SEND_ENCRYPTED_EMAIL,
                    kFeatureEventSentEncrypted,
                    "Wondering if you should try encryption? \uD83D\uDD10",
                    "Its easy - just holler at us with one click! \uD83D\uDC4D",
                    new ArrayList<>(),
                    () -> {
                        // Requires all three: no encrypted send recorded, PGP in automatic mode,
                        // and more than 24 hours since install.
                        long diff = CanaryCoreUtilitiesManager.kUtils().hoursSinceDate(installDate());
                        return (!hasRecordedEvent(kFeatureEventSentEncrypted) && CanaryCorePGPManager.kPGP().isPGPAutomatic() && diff > 24);
                    },
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_MANUAL_PGP,
                    kFeatureEventManualAddedKeys,
                    "Transferring your keys to Canary is easy \uD83D\uDD11",
                    "Let’s open the Key Manager to import now! \u2795",
                    new ArrayList<>(),
                    () -> {
                        // Uses the same 24-hour gate as the encryption entry, without the PGP
                        // condition, and checks the manual key import event.
                        long diff = CanaryCoreUtilitiesManager.kUtils().hoursSinceDate(installDate());
                        return (!hasRecordedEvent(kFeatureEventManualAddedKeys) && diff > 24);
                    },
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_EARLY_BIRD,
                    kFeatureEventManualAddedKeys,
                    "Here’s a special offer, just for you \uD83C\uDF7B",
                    "We’ve reduced the price for the next 24 hours - don’t miss out! \uD83D\uDCB8",
                    new ArrayList<>(),
                    () -> hasRecordedEvent(kFeatureEventSentEmail) && numEvents(kFeatureEventSentEmail) <= 5
                            && CanaryCoreUtilitiesManager.kUtils().hoursSinceDate(installDate()) > 24
                            && CanaryCoreUtilitiesManager.kUtils().hoursSinceDate(installDate) < 48
                            && CanaryCorePGPManager.kPGP().isPGPAutomatic(),
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            ),

            new CCEventNotification(
                    EventNotificationType.EVENT_NOTIFICATION_REDUCED_PRICE,
                    "reducedPrice",
                    "Hi \uD83D\uDC4B Here’s an offer you can’t refuse!",
                    "We know you liked using Canary - we’re giving you one last chance to get it for half price! \uD83D\uDE4C",
                    new ArrayList<>(),
                    () -> {
                        // Valid only after more than 168 hours (seven days) and more than 5
                        // counted sent emails, so a user with exactly 5 sends never qualifies. Its
                        // event name is a literal rather than one of the constants.
                        long diff = CanaryCoreUtilitiesManager.kUtils().hoursSinceDate(installDate());
                        return (diff > 168 && numEvents(kFeatureEventSentEmail) > 5);
                    },
                    () -> CanaryCoreUtilitiesManager.kUtils().tomorrowAt(9)
            )
        });
    }

    public int numEvents(String str) {
        // Reads and unboxes the counter under the bare name, the same key that increment writes.
        return (Integer) keyValueDB.getObject(str);
    }

    public void record(String str) {
        // Shorthand that always sends the analytics event.
        record(str, true);
    }

    public void record(String str, boolean trackEvent) {
        // Analytics receives every call, including repeats of an already recorded event.
        if (trackEvent) {
            CCAnalyticsManager.kAnalytics().trackEvent(str);
        }

        // Only the first occurrence sets the flag, re-runs notification validation and tells the
        // feature manager; later calls change nothing in the store.
        if (!hasRecordedEvent(str)) {
            String key = kEventKey(str);
            keyValueDB.setObject(key, true);
            validateNotifications();
            CanaryCoreFeatureManager.kFeatures().didRecordEvent(str);
        }
    }

    public void recordAndPrintLog(String str1, String str2) {
        // Drops the entry when either part is null. Otherwise it goes to the local log and to the
        // Firebase log as "tag: message", e.g. ("[EVENTS]", "done") becomes "[EVENTS]: done".
        if (str1 != null && str2 != null) {
            CCLog.d(str1, str2);
            String str = String.format("%s: %s", str1, str2);
            CanaryCoreFirebaseManager.kFirebase().recordLog(str);
        }
    }

    public void recordWithoutTracking(String str) {
        // The analytics event is sent on every call; compared with record, this path only leaves
        // out the feature manager callback.
        CCAnalyticsManager.kAnalytics().trackEvent(str);
        if (!hasRecordedEvent(str)) {
            String key = kEventKey(str);
            keyValueDB.setObject(key, true);
            validateNotifications();
        }
    }

    public boolean validateNotification(CCEventNotification notification) {
        // The marker key depends only on the notification's event name.
        String key = kEventNotificationKey(notification.event);

        // When the notifier reports that it removed a pending notification for this key, the
        // marker is set, so the check below stops it from being scheduled again.
        if (notifier.unscheduleNotificationForKey(key)) {
            keyValueDB.setObject(key, true);
        }

        // A set marker means the notification was already scheduled or cancelled. The value is
        // unboxed, so a Boolean must be stored under the key here.
        if((Boolean) keyValueDB.getObject(key))
            return false;

        // The validity check runs only for unmarked notifications, and the date supplier runs only
        // after the check passes.
        if(notification.validBlock.call()) {
            CCLog.d("[EVENTS]", "Scheduled notification: " + notification.event);
            notifier.scheduleNotificationWithKey(key, notification.event, notification.title, notification.body, notification.attachments, notification.dateBlock.call());
            // Setting the marker right after scheduling stops later validations from scheduling
            // the same notification a second time.
            keyValueDB.setObject(key, true);
            return true;
        }

        return false;
    }

    public void validateNotifications() {
    }
}
