/*
 * Routes the app's shared analytics calls to Firebase Analytics and the Facebook SDK, and maps
 * in-app action strings onto screens. setup initializes the Facebook SDK, turns on Firebase
 * collection, clears retired custom user properties and logs app_start. The hasSetup flag it sets
 * gates every trackEvent and trackScreen call, and unsetup clears that flag and turns collection
 * off again. User properties pass an allowlist: allowlisted names are sent only when their value
 * changes, and any other name is cleared from Firebase at most once per process. The class also
 * logs purchases for users who turned analytics off, and zips logcat output with attachments for
 * support.
 */
package core.shared;

import android.content.Context;
import android.os.Bundle;

import async.DelayedExecutor;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import core.managers.CanaryCoreContextManager;
import core.managers.CanaryCorePanesManager;
import core.objects.CCApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import managers.CCFeatureType;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCComposeData;
import objects.CCNullSafety;
import objects.CCThread;
import objects.blocks.CCZendeskLogFileBlock;

import shared.CCLog;
import shared.CCPurchaseManager;
import shared.impls.CCAnalyticsManagerImplementation;
import shared.impls.CCPurchaseManagerImplementation;

import static caches.CanaryCoreThreadCache.kThreads;
import static core.managers.CanaryCorePanesManager.kPanes;
import static managers.CCFeatureType.kFeatureTypeReadReceipts;
import static managers.CanaryCoreContactManager.kContacts;
import static managers.CanaryCoreEventsManager.kEvents;
import static managers.CanaryCoreEventsManager.kFeatureEventHasTrackedEmails;
import static managers.CanaryCoreNotificationService.kNotifications;
import static managers.preferences.CanaryCorePreferencesManager.KEY_PREFS_USE_ANALYTICS;
import static managers.preferences.CanaryCorePreferencesManager.kPreferences;

public class CCAnalyticsManagerAndroid extends CCAnalyticsManagerImplementation {

    /**
     * Sends each entry of the device-info map as a string parameter of one app_start event.
     * Nothing is logged when no device info is available. It does not check hasSetup, so setup
     * calls it only after collection is enabled.
     */
    private void logAppStartEvent() {
        Map<String, String> deviceInfo = CCDeviceIdentityAndroid.deviceInfo();
        if (deviceInfo == null) return;
        Bundle appStartParams = new Bundle();
        deviceInfo.forEach(appStartParams::putString);
        FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).logEvent("app_start", appStartParams);
        CCLog.d("[Analytics]", "[EVENT] app_start: " + deviceInfo);
    }

    /**
     * Allowlist of the user property names that may reach Firebase. updateUserProperty sends only
     * these names, and removeGA4UserProperty never clears them.
     */
    private static final Set<String> GA4_USER_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            kAnalyticsPropertyCurrentVersion,
            kAnalyticsPropertyDeviceID,
            "platform",
            kAnalyticsPropertyEnabledAnalytics,
            kAnalyticsPropertyEnabledNotifications,
            kAnalyticsPropertyEnabledReadReceipts,
            kAnalyticsPropertyEnabledRetentionNotifications,
            "notification_mode",
            "use_undo_send",
            "use_undo_delete",
            kAnalyticsPropertyNumAccounts,
            kAnalyticsPropertyHasTrackedEmails,
            "tab_status",
            kAnalyticsPropertyUsingCopilotSummary,
            "using_copilot_chatbot",
            kAnalyticsPropertyHasPurchased,
            "has_pro",
            "subscription_status",
            "has_subscribed",
            "has_purchased_lifeTime",
            kAnalyticsPropertyTestFlight,
            "using_enterprise",
            "trial_duration"
    )));

    /**
     * Property names that earlier builds set and that setup now clears.
     */
    private static final List<String> GA4_RETIRED_USER_PROPERTIES = Arrays.asList(
            kAnalyticsPropertyHasEmails,
            kAnalyticsPropertyHasNewsletters,
            kAnalyticsPropertyNumPinned,
            kAnalyticsPropertyNumTemplates,
            kAnalyticsPropertyEncryptionMode,
            kAnalyticsPropertyReadSecureMail,
            kAnalyticsPropertySendSecureMail,
            kAnalyticsPropertySendSecureAttachments,
            kAnalyticsPropertyInviteSent,
            kAnalyticsPropertyInviteAccepted,
            kAnalyticsPropertyUsingAutoRecipientsCc,
            kAnalyticsPropertyUsingCopilotForInbox,
            kAnalyticsPropertyCopilotDisable
    );
    /**
     * Names already cleared in this process. It is static and concurrent so each name triggers at
     * most one clearing call, whichever thread asks first.
     */
    private static final Set<String> removedGA4UserProperties = ConcurrentHashMap.newKeySet();
    private static boolean isGA4UserProperty(String property) {
        return GA4_USER_PROPERTIES.contains(property);
    }

    private void removeGA4UserProperty(String property) {
        // Null, empty and longer-than-24-character names are skipped without a Firebase call.
        if (property == null || property.isEmpty() || property.length() > 24) return;
        if (isGA4UserProperty(property)) return;
        // Set.add returns false for a name already present, so a repeated name returns here.
        if (!removedGA4UserProperties.add(property)) return;
        // Setting a user property to null removes it from Firebase.
        FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).setUserProperty(property, null);
    }

    /**
     * Clears the retired list first, then treats every Remote Config key as a property name to
     * clear unless it is allowlisted.
     */
    private void removeRetiredGA4UserProperties() {
        for (String property : GA4_RETIRED_USER_PROPERTIES) {
            removeGA4UserProperty(property);
        }
        try {
            Map<String, com.google.firebase.remoteconfig.FirebaseRemoteConfigValue> remoteConfigValues =
                    FirebaseRemoteConfig.getInstance().getAll();
            for (String key : remoteConfigValues.keySet()) {
                removeGA4UserProperty(key);
            }
        } catch (Exception e) {
            CCLog.e("[Analytics]", "Remote Config keys not available: " + e.getMessage());
        }
    }

    @Override
    public void appOpened() {
        kPreferences().boolForKey(KEY_PREFS_USE_ANALYTICS);
    }

    @Override
    public boolean handleAction(String action) {

        if (action.equals(kAnalyticsActionSendReadEmail)) {
            CCComposeData composeDataObject = new CCComposeData();
            // If parsing throws, the exception is only printed and the compose pane opens without
            // these recipients.
            try {
                composeDataObject.receipients = new ArrayList<>(Arrays.asList(InternetAddress.parse("Sample Inbox <hello@inbox.example>")));
            } catch (AddressException exception) {
                exception.printStackTrace();
            }
            composeDataObject.subject = "Read Receipt Test \uD83D\uDC40";
            // autoTrack marks the draft for read tracking, which is what this test mail
            // demonstrates.
            composeDataObject.autoTrack = true;

            kPanes().showComposePaneForDataObject(composeDataObject);
            return true;
        }
        else if (action.equals(kAnalyticsActionOpenReadReceipts)) {
            // Feature-gated actions open the premium pane instead when the feature is locked.
            if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(kFeatureTypeReadReceipts)) {
                kPanes().showActivityPane();
            } else {
                kPanes().showPremiumPane();
            }
            return true;
        }
        else if (action.equals(kAnalyticsActionAddFavorite)) {
            if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeFavorites)) {
                kPanes().showContactsFragment();
            } else {
                kPanes().showPremiumPane();
            }
            return true;
        }
        else if (action.equals(kAnalyticsActionAddTemplate)) {
            if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeTemplates)) {
                kPanes().activityJumpToTemplatePane();
            } else {
                kPanes().showPremiumPane();
            }
            return true;
        }
        else if (action.equals(kAnalyticsActionPinEmail)) {
            // The mail list handles "pin" itself; this class only posts the notification.
            kNotifications().postNotification(CanaryCoreNotificationService.kNotificationMainContainerMailList, "pin");
            return true;
        }
        else if (action.equals(kAnalyticsActionCustomizeSwipes)) {
            kPanes().showCustomizeSwipeActions();
            return true;
        }
        else if (action.equals(kAnalyticsActionCustomizeThreadActions)) {
            if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeThreadActions)) {
                kPanes().activityJumpToThreadActions();
            } else {
                kPanes().showPremiumPane();
            }
            return true;
        }
        else if (action.equals(kAnalyticsActionAddAnotherAccount)) {
            kPanes().showLoginWindow();
            return true;
        }
        else if (action.equals(kAnalyticsActionBulkCleaner)) {
            kNotifications().postNotification(CanaryCoreNotificationService.kNotificationMainContainerMailList, "bulk");
            return true;
        }
        else if (action.equals(kAnalyticsActionContactProfile)) {
            kPanes().showContact(kContacts().demoContact());
            return true;
        }
        else if (action.equals(kAnalyticsActionDashboard)) {
            kPanes().showDashboard(0);
            return true;
        }
        else if (action.equals(kAnalyticsActionCompose)) {
            kPanes().showComposePaneForDataObject(null);
            return true;
        }
        else if (action.startsWith(kAnalyticsActionOpenThread)) {
            String parts[] = action.split("_");
            if (parts == null) {
                return true;
            }
            String threadId = parts[parts.length - 1];
            if (threadId != null) {
                CCThread thread;
                thread = kThreads().threadForTid(Long.parseLong(threadId));
                CanaryCoreActiveManager.kCore().setActiveThread(thread);
            }
            return true;
        }
        else if (action.equals(kAnalyticsActionTrackingEmail)) {
            // Users who have already tracked an email go straight to the activity pane. Everyone
            // else gets the same test draft as kAnalyticsActionSendReadEmail, built here without
            // address parsing.
            if (kEvents().hasRecordedEvent(kFeatureEventHasTrackedEmails)) {
                if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(kFeatureTypeReadReceipts)) {
                    kPanes().showActivityPane();
                } else {
                    kPanes().showPremiumPane();
                }
            } else {
                CCComposeData composeDataObject = new CCComposeData();
                InternetAddress internetAddress = new InternetAddress();
                internetAddress.setAddress("hello@inbox.example");
                try {
                    internetAddress.setPersonal("Sample Inbox");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                composeDataObject.receipients = CCNullSafety.newList(internetAddress);
                composeDataObject.subject = "Read Receipt Test \uD83D\uDC40";
                composeDataObject.autoTrack = true;

                kPanes().showComposePaneForDataObject(composeDataObject);
            }
            return true;
        }
        else if (action.equals(kAnalyticsActionSendEncryptedMail)) {
            CCComposeData composeDataObject = new CCComposeData();
            InternetAddress internetAddress = new InternetAddress();
            internetAddress.setAddress("hello@inbox.example");
            composeDataObject.receipients = CCNullSafety.newList(internetAddress);
            composeDataObject.subject = "My first encrypted email!";
            composeDataObject.body = "Super secret message";
            // Opens the draft with encryption switched on for the sample message.
            composeDataObject.enableEncryption = true;

            kPanes().showComposePaneForDataObject(composeDataObject);
            return true;
        }
        else {
            kNotifications().postNotification(CanaryCoreNotificationService.kNotificationMainContainerDefault, "reset");
            return false;
        }
    }

    /**
     * Logs a GA4 purchase event when analytics is turned off, temporarily enabling collection for it.
     */
    public void logGA4PurchaseIfAnalyticsOff(
            String googleProductId,
            long priceAmountMicros,
            String priceCurrencyCode,
            String orderId
    ) {
        // Returns when analytics is on, so purchases are only logged here for users who turned it
        // off.
        if (CanaryCorePreferencesManager.kPreferences().boolForKey(KEY_PREFS_USE_ANALYTICS)) {
            return;
        }
        if (googleProductId == null || googleProductId.isEmpty()) {
            return;
        }
        // The currency must be exactly three characters, the length of an ISO 4217 code.
        if (priceCurrencyCode == null || priceCurrencyCode.length() != 3) {
            return;
        }
        if (priceAmountMicros <= 0) {
            return;
        }
        // Store prices are in micros, so 4_990_000 becomes 4.99.
        double value = priceAmountMicros / 1_000_000d;
        // Locale.ROOT keeps the upper-casing independent of the device language.
        String currency = priceCurrencyCode.toUpperCase(Locale.ROOT);

        Bundle item = new Bundle();
        item.putString(FirebaseAnalytics.Param.ITEM_ID, googleProductId);
        item.putDouble(FirebaseAnalytics.Param.PRICE, value);
        item.putLong(FirebaseAnalytics.Param.QUANTITY, 1L);

        Bundle b = new Bundle();
        b.putDouble("value", value);
        b.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        if (orderId != null && !orderId.isEmpty()) {
            b.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
        }
        b.putString("product_id", googleProductId);
        b.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{item});

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext());
        // Collection is switched on just for this one event and switched off again. The condition
        // is read again inside the lock, so collection that setup or the preference has enabled in
        // the meantime stays on.
        synchronized (CCAnalyticsManagerAndroid.this) {
            instance.setAnalyticsCollectionEnabled(true);
            instance.logEvent(FirebaseAnalytics.Event.PURCHASE, b);
            if (!this.hasSetup && !CanaryCorePreferencesManager.kPreferences().boolForKey(KEY_PREFS_USE_ANALYTICS)) {
                instance.setAnalyticsCollectionEnabled(false);
            }
        }
        CCLog.d("[Analytics]", "GA4 purchase for analytics-off user: " + googleProductId + " " + value + " " + currency);
    }

    @Override
    public void logZipFilesWithAdditionalAttachments(ArrayList files, CCZendeskLogFileBlock completion) {
        // Only CCComposeAttachmentAndroid entries add files; their cached file paths go into the
        // zip, and any other element is ignored.
        ArrayList<String> additionalFiles = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) instanceof CCComposeAttachmentAndroid) {
                CCComposeAttachmentAndroid attachment = (CCComposeAttachmentAndroid) files.get(i);
                additionalFiles.add(attachment.getCachedFileUrl());
            }
        }
        // The zip name carries the local date and time down to the second, so zips made in
        // different seconds get different names.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        dateFormatter.setTimeZone(TimeZone.getDefault());
        String zipFileName = "logs_" + dateFormatter.format(new Date()) + ".zip";

        try {
            // The path is the database directory path with "Logs.txt" appended and no separator,
            // so the file sits next to that directory. The read below builds the same path.
            Runtime.getRuntime().exec("logcat -f " + CanaryCoreContextManager.kContext().getDatabaseFile().getAbsolutePath() + "Logs.txt");
            // Give logcat time to write the log file before zipping it
            DelayedExecutor.getInstance().executeDelayed(() -> {
                try {
                    File zipFile = new File(CanaryCoreContextManager.kContext().getDatabaseFile(), zipFileName);
                    // The first entry is always Logs.txt, followed by one entry per attachment
                    // named after its file.
                    ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()));
                    zipOutputStream.putNextEntry(new ZipEntry("Logs.txt"));
                    byte[] bytes = Files.readAllBytes(Paths.get(CanaryCoreContextManager.kContext().getDatabaseFile().getAbsolutePath() + "Logs.txt"));
                    zipOutputStream.write(bytes, 0, bytes.length);
                    zipOutputStream.closeEntry();
                    for (String filePath : additionalFiles) {
                        // Null paths are skipped, and missing files are logged and skipped, so one
                        // bad attachment does not fail the whole zip.
                        if (filePath == null) {
                            continue;
                        }
                        File file = new File(filePath);
                        if (!file.exists()) {
                            CCLog.e("[Logs]", "File " + filePath + " does not exist.");
                            continue;
                        }
                        String attachName = file.getName();
                        // Two attachments with the same file name make putNextEntry throw a
                        // ZipException, which ends in completion(false, null).
                        zipOutputStream.putNextEntry(new ZipEntry(attachName));
                        byte[] bytesToWrite = Files.readAllBytes(file.toPath());
                        zipOutputStream.write(bytesToWrite, 0, bytesToWrite.length);
                        zipOutputStream.closeEntry();
                    }
                    zipOutputStream.close();
                    // The completion gets true and the zip file on success, and false and null on
                    // any failure, so it is called once on each path.
                    completion.call(true, zipFile);
                } catch (Exception ex) {
                    CCLog.e("[Logs]", ex.getMessage() != null ? ex.getMessage() : "Error downloading logs");
                    completion.call(false, null);
                }
            }, 5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            CCLog.e("[Logs]", ex.getMessage() != null ? ex.getMessage() : "Error downloading logs");
            completion.call(false, null);
        }
    }

    @Override
    public void setup() {
        // Repeat calls return here until unsetup clears hasSetup.
        if (hasSetup) return;

        setupIntercom();

        FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).setAnalyticsCollectionEnabled(true);
        // Clear retired custom user properties.
        removeRetiredGA4UserProperties();
        CCDeviceIdentityAndroid.update();
        // hasSetup is set before app_start is logged, and from here on the trackEvent and
        // trackScreen calls pass their guard.
        hasSetup = true;
        // SESSION LOGGING ---------------------------------------------------
        logAppStartEvent();
    }

    @Override
    public void setupIntercom() {
        if (hasSetupIntercom) return;
        hasSetupIntercom = true;

        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.sdkInitialize(CanaryCoreContextManager.kApplicationContext());
        AppEventsLogger.activateApp(CCApplication.kApp());

        updateUser();
    }

    @Override
    public void showMessenger() {
        CanaryCorePanesManager.kPanes().showSubmitTicketFragment();
    }

    @Override
    public void trackEvent(String eventName) {
        // Events before setup or with a null name are dropped; otherwise the same event goes to
        // both Firebase and Facebook.
        if (!hasSetup || eventName == null) return;

        FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).logEvent(eventName, null);
        AppEventsLogger.newLogger(CanaryCoreContextManager.kApplicationContext()).logEvent(eventName, null);
    }

    @Override
    public void trackEvent(String eventName, int numEvents) {
        if (!hasSetup || eventName == null) return;

        Map eventParameters = new HashMap();
        eventParameters.put("numEvents", numEvents);

        Bundle bundle = new Bundle();
        // Firebase receives the count as a string parameter, while Facebook receives it as the
        // event's value to sum.
        bundle.putString("numEvents", String.valueOf(numEvents));
        FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).logEvent(eventName, bundle);
        AppEventsLogger.newLogger(CanaryCoreContextManager.kApplicationContext()).logEvent(eventName, numEvents);
    }

    @Override
    public void trackEvent(String eventName, ConcurrentHashMap eventParameters) {
        if (!hasSetup || eventName == null) return;

        Bundle bundle = new Bundle();
        // Every key and value is turned into a string with String.valueOf, and the same bundle
        // goes to both services.
        eventParameters.forEach((key,value) -> {
            bundle.putString(String.valueOf(key), String.valueOf(value));
        });
        FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).logEvent(eventName, bundle);
        AppEventsLogger.newLogger(CanaryCoreContextManager.kApplicationContext()).logEvent(eventName, bundle);
    }

    @Override
    public void trackScreen(String screenName, Object context) {
        if (!hasSetup || screenName == null) return;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        // context must be an android Context, or the cast throws ClassCastException.
        FirebaseAnalytics.getInstance((Context) context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void unsetup() {
        // unsetupIntercom runs even when setup never happened. Only the rest depends on hasSetup.
        unsetupIntercom();
        if (!hasSetup) return;

        hasSetup = false;
        FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).setAnalyticsCollectionEnabled(false);
        FacebookSdk.setAutoInitEnabled(false);
    }

    int kUseSlack = 0;

    @Override
    public void updateUserProperty(String propertyName, Object value) {
        if (propertyName == null) return;
        // A name outside the allowlist is cleared from Firebase instead of being set.
        if (!isGA4UserProperty(propertyName)) {
            removeGA4UserProperty(propertyName);
            return;
        }

        Object previous = cachedProperties.get(propertyName);
        // Null values and values equal to the cached one send nothing. The cache is updated before
        // the Firebase call.
        if (value == null || CCNullSafety.nullSafeEquals(previous, value)) return;
        cachedProperties.put(propertyName, value);

        if (value instanceof Boolean) {
            // Booleans are sent as the integer string from CCNullSafety.boolToInt, and every other
            // value is sent as String.valueOf.
            String val = String.valueOf(CCNullSafety.boolToInt(value));
            FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).setUserProperty(propertyName, val);
        } else {
            FirebaseAnalytics.getInstance(CanaryCoreContextManager.kApplicationContext()).setUserProperty(propertyName, String.valueOf(value));
        }
        CCLog.d("updateUserProperty: ", "[Analytics][PROP] "+propertyName+": " + String.valueOf(value));
    }

    @Override
    public void validate() {
        super.validate();
        CCPurchaseManagerImplementation impl = CCPurchaseManager.kPurchaseIfCreated();
        // The app instance ID is synced only when the existing purchase manager is the Android
        // implementation.
        if (impl instanceof CanaryCorePurchaseManagerAndroid) {
            ((CanaryCorePurchaseManagerAndroid)impl).syncAppInstanceID();
        }
    }
}
