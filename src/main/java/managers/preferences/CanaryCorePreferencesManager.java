/*
 * Keeps the app's settings in one place as a lazily created singleton over the
 * CanaryCoreUserDefaults store. The first kPreferences() call runs ensureKeys(), which writes a
 * default only for keys that are still missing. It also moves an old PGP setting to its new key,
 * keeps the device ID matched with the keychain, and copies some values into the process-safe
 * preferences and analytics. The typed getters and setters all go through the one defaults store,
 * so changes made through this class and through the store directly are seen by both.
 * setPlatformType must run before the first kPreferences() call, because ensureKeys() branches on
 * platformType when choosing platform defaults. syncedPrefs() depends on the snooze prefixes that
 * ensureKeys() stores in _times.
 */
package managers.preferences;

import async.ParallelExecutor;

import classes.CCDevice;
import classes.CCKeyChain;

import java.util.ArrayList;

import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreDatabaseManager;
import managers.CanaryCoreHelpArticlesManager;
import managers.CanaryCoreRemoteConfigManager;
import managers.CanaryCoreThemeManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.server.CanaryCoreSnoozeManager;

import objects.CCNullSafety;
import objects.CCPlatformType;

import resource.LocalStrings;

import shared.CCAnalyticsManager;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCProcessSafeSharedPreference;
import shared.CCResourceManager;
import shared.CCTime;
import shared.impls.CCAnalyticsManagerImplementation;

/**
 * Holds the key names as static fields; the only per-instance state is the snooze prefix list
 * built during construction.
 */
public class CanaryCorePreferencesManager {

    /**
     * Key names are plain static fields, not final, so assigning a new value changes which stored
     * entry every later read and write uses.
     */
    public static String SPREF_KEY_ZINDEX = "zi";

    public static String KEY_PREFS_AVATARS = "avatars";
    public static String KEY_PREFS_NEW_AVATARS = "newAvatars";
    public static String KEY_PREFS_BEAUTIFUL_IMAGES = "beautifulImages";
    public static String KEY_PREFS_REMOTE_CONTENT = "remoteContent";
    public static String KEY_PREFS_LINKS_IN_BACKGROUND = "linksInBackground";

    public static String KEY_PREFS_DEFAULT_CLIENT = "defaultClient";

    public static String KEY_PREFS_CALENDARS = "calendars";
    public static String KEY_PREFS_SYSTEM_DATA = "systemData";

    public static String KEY_PREFS_MESSAGE_PREVIEW = "messagePreview";
    public static String KEY_PREFS_MESSAGE_SUMMARY = "messageSummary";

    public static String KEY_PREFS_DARK_MODE = "darkMode";
    public static String KEY_PREFS_APP_MATCH_SYSTEM_COLOR = "appSystemColor";

    public static String KEY_PREFS_FONT_MAGNIFICATION = "fontMagnification";
    public static String KEY_PREFS_FONT_INCREMENT = "fontIncrement";
    public static String KEY_PREFS_NOTIFICATIONS_READ = "readNotifications";
    public static String KEY_PREFS_NOTIFICATIONS_SENT_SOUND = "sentSound";

    public static String KEY_PREFS_NOTIFICATIONS_ACTION = "notificationAction";

    public static String KEY_PREFS_NOTIFICATIONS_ONLY_UNREAD = "unreadNotifications";

    public static String KEY_PREFS_URL_HOVER = "urlHover";

    public static String KEY_PREFS_TRANSPARENCY = "transparency";

    public static String KEY_PREFS_SWIPE_TO_ARCHIVE = "swipeArchive";

    public static String KEY_PREFS_FILTER_PARTICIPANTS = "filterAttachmentsPartipants";

    public static String KEY_PREFS_TRACK_MESSAGE = "trackMessage";

    public static String KEY_PREFS_MARK_AS_READ_AUTO = "autoMarkAsRead";
    public static String KEY_PREFS_VIBRANCY_LEVEL = "vibrancyLevel";
    public static String KEY_PREFS_APP_ICON_THEME = "appIconTheme";
    public static String KEY_PREFS_APP_ICON_TYPE = "appIconType";
    public static String KEY_PREFS_FONT_SIZE_DEFAULT = "fontSizeNew";
    public static String KEY_PREFS_FONT_DEFAULT = "fontNew";     // Win = Segoe UI, Anything else = "Helvetica"
    public static String KEY_PREFS_FONT_COLOR_DEFAULT = "fontColor";
    public static String KEY_PREFS_SEARCH_FILTER_TRASH = "filterTrashSpam";
    public static String KEY_PREFS_RECENT_SEARCHES = "recentSearches";

    public static String KEY_PREFS_LANGUAGE = "languages";

    public static String KEY_PREFS_TRACKED_SEEN = "lastTrackedSeen";
    public static String KEY_PREFS_TRACKED_NOTIF = "lastTrackedNotif";

    public static String KEY_PREFS_FIRESTORE_SYNC = "firestoreSync";

    public static String KEY_PREFS_DIM_BULK_MAIL = "dimBulkMail";
    public static String KEY_PREFS_RESPECT_SUNSET = "respectSunset";
    public static String KEY_PREFS_STATUS_UNREAD = "statusUnread";
    public static String KEY_PREFS_STATUS_ICON = "showStatusIcon";
    public static String KEY_PREFS_BLOCK_TRACKING = "blockTracking";
    public static String KEY_PREFS_SHOW_ACCOUNT_ICONS = "showAccountIcons";
    public static String KEY_PREFS_OPEN_ATTS_IN_FINDER = "openInFinder";
    public static String KEY_PREFS_ATTACHMENTS_DIRECTORY = "attachmentsDirectory";
    public static String KEY_PREFS_DATA_DETECTORS = "useDetectors";
    public static String KEY_PREFS_AUTOSAVE_DRAFTS = "autosaveDrafts";
    public static String KEY_PREFS_UNIFIED_INBOX = "unifiedInbox";
    public static String KEY_PREFS_PINNED_SECTION = "PinnedSection";
    public static String KEY_PREFS_SIG_PER_ACCOUNT = "sigPerAccount";
    public static String KEY_PREFS_ACCOUNT_COLORS = "accountColors";
    /**
     * Cached copy of the account-colors flag, taken once in ensureKeys() right after that key is
     * seeded; setBool on the key does not refresh it.
     */
    public static boolean isAccountColorsEnable;
    public static String KEY_PREFS_COMPOSE_SIZE = "composeSize";
    public static String KEY_PREFS_BROWSER = "browser";
    public static String KEY_PREFS_COMPOSE_SUGGESTIONS = "composeSuggestions";
    public static String KEY_PREFS_SELECT_NEW_THREAD_ON_MOVE = "moveNewerThread";
    public static String KEY_PREFS_MOVE_ALL_MESSAGES = "moveAllMessages";
    public static String KEY_PREFS_CAPABILITIES_CHECKED = "capabilities.new";
    public static String KEY_PREFS_MIN_FOLLOW_UP = "miniFollowup";
    public static String KEY_PREFS_CONTACT_DETAIL_PANE = "showContactDetailPane";
    public static String KEY_PREFS_TOOLTIPS_COUNT = "tooltipsCount";

    public static String KEY_PREFS_INVERT_LEVEL = "invertLevel";
    public static String KEY_PREFS_APPLY_CSS = "applyCss";

    // Notifications
    public static String KEY_PREFS_TIPS_TRICKS_NOTIFS = "showTipsTricksNotifs";
    public static String KEY_PREFS_USE_SERVER_NOTIFS = "useServerNotifs";
    public static String KEY_PREFS_THREADING = "threading";
    public static String KEY_PREFS_NOTIFICATIONS_SMART = "smartNotifications";
    public static String KEY_PREFS_SESSION_NOTIFS = "notifyPerSession";
    public static String KEY_PREFS_NOTIFICATIONS_SUMMARY = "notificationsSummary";
    public static String KEY_PREFS_NEW_EMAIL_SOUND = "newEmailSound";
    public static String KEY_PREFS_READ_EMAIL_SOUND = "readEmailSound";

    // Snoozes
    public static String SN_ENABLED = "_enabled";
    /**
     * Suffix added to the weekend and next-week snooze keys to build their separate integer
     * weekday entries.
     */
    public static String SN_WEEKDAY = "_weekday";

    public static String MENU_PREFS_COMPOSE = "menuCompose";

    public static String KEY_PREFS_ACCOUNT_SIGNATURE_CANARY = "accountSignatureCanary";
    public static String KEY_PREFS_SIGNATURE_ENABLED = "signatureEnabled";

    // General
    public static String KEY_PREFS_ACCEPTED_TOS = "acceptedTos";
    public static String KEY_PREFS_HAS_SIGNED_UP = "hasSignedUp";
    public static String KEY_PREFS_SIGN_UP_COUNT = "signupCount";
    public static String KEY_PREFS_UPDATE_COUNT = "updateCount";
    public static String KEY_PREFS_USE_ANALYTICS = "useAnalytics";

    // Security
    public static String KEY_PREFS_PROTECT_APP_ACCESS = "touchID";
    public static String KEY_PREFS_TOUCH_ID_PROTECT = "useTouchID";

    // Composer
    public static String KEY_PREFS_ALWAYS_SHOW_FULL = "alwaysShowFull";

    public static String KEY_PREFS_ENCRYPT_MESSAGE = "encryptMessage";
    public static String KEY_PREFS_SIGN_MESSAGE = "signMessage";

    public static String KEY_PREFS_AUTO_RECIPIENTS = "autoRecipients";
    public static String KEY_PREFS_UNDO_SEND = "askUndoBeforeSend";
    public static String KEY_PREFS_UNDO_DELETE_TIME = "undoDeleteTime";
    public static String KEY_PREFS_SWIPE_VIBRANT = "swipeVibrant";
    public static String KEY_PREFS_ARCHIVE_ON_SEND = "archiveOnSend";

    public static String KEY_PREFS_SESSION_AUTHENTICATED = "sessionAuthenticated";

    public static String KEY_PREFS_SHOW_SEPARATOR = "showSeparator";
    public static String KEY_PREFS_THREAD_LIST_FORMAT = "threadListFormat";

    public static String KEY_PREFS_REMEMBER_KEY_PASSWORD = "rememberKeyPassword";

    public static String KEY_PREFS_ENCRYPTION_KEY = "sessionEncKey";
    public static String KEY_PREFS_DECRYPTION_KEY = "sessionDecKey";
    public static String KEY_PREFS_PGP_MODSEQ = "sessionPGPModseq4";
    public static String KEY_PREFS_CRYPT = "crypt";
    public static String KEY_PREFS_CRYPT_ENCRYPT_BY_DEFAULT = "cryptEncryptByDefault";

    public static String KEY_PREFS_CRYPT_OR_PGP_DEFAULT = "cryptOrPGPDefault";

    public static String KEY_PREFS_CRYPT_LAST_USED = "cryptLastUsed";

    public static String KEY_PREFS_FILTER_GENERAL = "filterGeneral";
    public static String KEY_PREFS_FILTER_GMAIL = "filterGmail";

    public static String KEY_PREFS_PGP_MANAGEMENT = "pgpStateManagement";
    /**
     * Older key read only by the migration in ensureKeys(), which writes the converted value under
     * KEY_PREFS_PGP_MANAGEMENT and then deletes this key.
     */
    public static String KEY_PREFS_PGP_MANAGEMENT_OLD = "pgpManagement";

    public static String KEY_PREFS_CALENDARS_TYPE = "calendarsType";

    /**
     * The device ID is also mirrored into the keychain and the process-safe preferences by
     * ensureKeys().
     */
    public static String KEY_PREFS_DEVICE_ID = "canaryDeviceID";

    public static String KEY_PREFS_ADMIN_AUTH_KEY = "adminAuthKey";
    public static String KEY_PREFS_PAYMENTS_AUTH_KEY = "paymentsAuthKey_V2";
    public static String KEY_PREFS_SHOWN_FREE_TRIAL_SCREEN = "shownFreeTrialScreen";
    public static String KEY_PREFS_DISABLE_ENTERPRISE_SEARCH = "DisableEnterpriseSerach";
    public static String KEY_PREFS_DISABLE_PURCHASE_SEARCH = "DisablePurchaseSearch";
    public static String KEY_PREFS_SHOWN_WARNING_FOR_LIFETIME = "shownWarningForLifetime";

    public static String KEY_PREFS_ACTIVE_FOLDER = "activeFolder";
    public static String KEY_PREFS_DISMISS_MIDS_FOR_ALERTS = "dismissMidsForAlerts";

    public static String KEY_PREFS_PURCHASE_MIGRATION = "purchaseMigration";
    public static String KEY_PREFS_GDRIVE_SESSION = "googleDriveSession";
    public static String KEY_PREFS_DEFAULT_BG = "defaultBg";
    public static String KEY_PREFS_USE_DARK_READER = "useDarkReader";

    public static String KEY_PREFS_ENFORCE_CALENDAR_SCOPE = "enforceCalendarScope";

    public static String KEY_PREFS_EXTENDED_TRIAL = "extendedTrial";

    public static String KEY_PREFS_PURCHASE_IDENTIFIER = "purchaseIdentifier";
    public static String KEY_PREFS_PURCHASE_ACCOUNT = "purchasedAccount";
    public static String KEY_PREFS_NAMESPACE_PREFIX = "nsPrefix";
    public static String KEY_PREFS_NAMESPACE_DELIMITER = "nsDelimiter";
    public static String KEY_PREFS_NAMESPACE_CHECKED = "nsChecked";
    public static String KEY_PREFS_SHOW_RELEASE_NOTES = "showReleaseNotes";
    public static String KEY_SAVED_TRANSACTION_IDS = "savedTransactionIds";
    public static String KEY_PREFS_MAYBE_LATER_BTN = "featureMaybeLaterBtn";
    public static String KEY_PREFS_SUPPORT_CTA_BTN = "supportCTABtn";
    public static String KEY_PREFS_VERBOSE_LOGGING = "enableVerboseLogging";

    public static String KEY_PREFS_DID_UNSUBSCRIBE = "didUnsubscribeDevice";
    public static String KEY_PREFS_USER_FID = "userFid";
    public static String KEY_PREFS_USER_FIRESTORE_ID = "userFirestoreId";

    // Copilot
    public static String KEY_PREFS_USE_COPILOT_COMPOSE = "useCopilotCompose";
    public static String KEY_PREFS_USE_COPILOT_INBOX = "useCopilotInbox";
    public static String KEY_PREFS_USE_COPILOT_SUMMARY = "useCopilotSummary";
    public static String KEY_PREFS_USE_COPILOT_CHATBOT = "useCopilotChatbot";
    public static String KEY_PREFS_CHAT_QUESTION_INDEX = "chatQuestionVersion";
    public static String KEY_PREFS_COPILOT_TONE = "copilotDefaultTone";
    public static String KEY_PREFS_EXCLUDE_NEWSLETTER_IN_COPILOT = "excludeNewsLetterInCopilot";
    public static String KEY_PREFS_HELP_IMPROVE_COPILOT = "helpImproveCopilot";
    public static String KEY_PREFS_BLACKLIST_SENDERS_FOR_AI = "blackListSendeForAI";

    public static String KEY_PREFS_USE_TEST_PURCHASE = "use_test_purchase";
    public static String KEY_PREFS_TEST_PURCHASE = "testPurchase";
    public static String KEY_PREFS_PURCHASE_CROSS_PLATFORM_CONFIG = "use_cross_platform_purchase";
    /**
     * Stays null until setPlatformType is called; with null, ensureKeys() skips both the Android
     * and Windows branches and picks the non-Windows font default.
     */
    public static CCPlatformType platformType;

    /**
     * volatile so the double-checked locking in kPreferences() never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile CanaryCorePreferencesManager mInstance;
    /**
     * Snooze key prefixes, filled in ensureKeys(); syncedPrefs() loops over the same list, so it
     * relies on construction having finished.
     */
    ArrayList<String> _times;

    /**
     * Double-checked locking: the unsynchronized first check keeps later calls lock-free, and the
     * second check inside the lock stops two threads from each building an instance. The first
     * call runs ensureKeys(), which calls into the theme, utilities, analytics and keychain code.
     * None of those may call kPreferences() back during construction, or they would start a second
     * construction.
     */
    public static CanaryCorePreferencesManager kPreferences() {
        if (mInstance == null) {
            synchronized (CanaryCorePreferencesManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCorePreferencesManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Private so the single instance only comes from kPreferences(); seeding defaults here means
     * every caller sees a filled store.
     */
    private CanaryCorePreferencesManager() {
        ensureKeys();
    }

    /**
     * Builds a per-type key by joining with an underscore, for example SESS_KEY("imap", "host")
     * gives "imap_host".
     */
    public static String SESS_KEY(String type, String key) {
        return type + "_" + key;
    }

    public static boolean isTargetOSAndorid(){
        return platformType==CCPlatformType.ANDROID;
    }

    public static void setPlatformType(CCPlatformType platformType) {
        CanaryCorePreferencesManager.platformType = platformType;
    }

    /**
     * Reads the integer under KEY_PREFS_NEW_AVATARS, not the boolean KEY_PREFS_AVATARS that
     * ensureKeys() seeds; through intForKey a missing value comes back as 0.
     */
    public int avatars() {
        return intForKey(KEY_PREFS_NEW_AVATARS);
    }

    public boolean boolForKey(String key) {
        return CanaryCoreUserDefaults.kDefaults().getBool(key);
    }

    public String deviceID() {
        return stringForKey(KEY_PREFS_DEVICE_ID);
    }

    /**
     * Shows the restart notice; its callback ends the whole process with System.exit(0), so
     * nothing after the dialog's confirmation runs.
     */
    public void displayWarningForClose() {
        CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Conversation_Setting_Changed)), CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Canary_needs_to_restart_for_changes_to_take_effect_and_will_automatically_quit_Please_re_open_the_app)), () -> {
            System.exit(0);
        });
    }

    /**
     * Same title and message as displayWarningForClose, but the callback hands off to the database
     * manager's cleanupAndRelaunch instead of exiting directly.
     */
    public void displayWarningForConversation() {
        CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Conversation_Setting_Changed)), CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Canary_needs_to_restart_for_changes_to_take_effect_and_will_automatically_quit_Please_re_open_the_app)), () -> {
            CanaryCoreDatabaseManager.kDatabase().cleanupAndRelaunch();
        });
    }

    /**
     * Presence means objectForKey returns non-null, so every ensure method below writes its
     * default whenever the store yields null for the key.
     */
    public boolean doesKeyExist(String key) {
        return objectForKey(key) != null;
    }

    /**
     * Defaults to true. An existing value, even false, is left alone, so a user's choice survives
     * each launch.
     */
    public void ensureBoolKey(String key) {
        if (!doesKeyExist(key)) {
            setBool(key, true);
        }
    }

    /**
     * Same rule as the one-argument form, but the caller chooses the default written for a missing
     * key.
     */
    public void ensureBoolKey(String key, boolean def) {
        if (!doesKeyExist(key)) {
            setBool(key, def);
        }
    }

    /**
     * Fills a missing key with an integer; an existing value of any type is kept as it is.
     */
    public void ensureDefaultInt(String key, int def) {
        if (!doesKeyExist(key)) {
            setInteger(key, def);
        }
    }

    /**
     * Long counterpart of ensureDefaultInt, with the same missing-only rule.
     */
    public void ensureDefaultLong(String key, long def) {
        if (!doesKeyExist(key)) {
            setLong(key, def);
        }
    }

    /**
     * Writes the string through setString, which stores it as a plain object.
     */
    public void ensureDefaultString(String key, String def) {
        if (!doesKeyExist(key)) {
            setString(key, def);
        }
    }

    /**
     * Called from the constructor and safe to run again, since each step only fills gaps. Order
     * matters in a few places. KEY_PREFS_REMOTE_CONTENT gets the integer 1 before the later
     * ensureBoolKey on the same key, so that second call finds the key present and writes nothing.
     * The vibrancy level and app-protection flag are seeded before the transparency and touch ID
     * values derived from them.
     */
    public void ensureKeys() {
        ensureBoolKey(KEY_PREFS_USE_SERVER_NOTIFS, false);
        ensureBoolKey(KEY_PREFS_NOTIFICATIONS_READ);
        ensureBoolKey(KEY_PREFS_NOTIFICATIONS_SENT_SOUND);
        ensureBoolKey(KEY_PREFS_STATUS_ICON);
        ensureBoolKey(KEY_PREFS_UNIFIED_INBOX);
        ensureBoolKey(KEY_PREFS_NOTIFICATIONS_SMART, false);
        ensureBoolKey(KEY_PREFS_MESSAGE_PREVIEW);

        // Only Android and Windows seed the avatars flag; any other platform type, or a null one,
        // leaves it unset.
        if(platformType==CCPlatformType.ANDROID) {
            ensureBoolKey(KEY_PREFS_AVATARS, true);
        }
        else if(platformType==CCPlatformType.WINDOWS) {
            ensureBoolKey(KEY_PREFS_AVATARS, false);
            // Windows gets fixed values here in place of the remote-config based ones, plus the
            // system-data string.
            ensureRemoteConfigPrefsForWindows();

        }

        ensureBoolKey(KEY_PREFS_BEAUTIFUL_IMAGES);
        ensureDefaultInt(KEY_PREFS_REMOTE_CONTENT, 1);
        ensureBoolKey(KEY_PREFS_LINKS_IN_BACKGROUND, false);
        ensureBoolKey(KEY_PREFS_REMOTE_CONTENT);
        ensureDefaultInt(KEY_PREFS_MESSAGE_SUMMARY, 2);
        ensureDefaultInt(KEY_PREFS_FONT_MAGNIFICATION, 100);
        ensureDefaultInt(KEY_PREFS_NOTIFICATIONS_ACTION, 0);
        ensureDefaultInt(KEY_PREFS_DARK_MODE,2);
        // On a first run the system-color flag takes whatever the utilities manager reports about
        // dynamic color support.
        ensureBoolKey(KEY_PREFS_APP_MATCH_SYSTEM_COLOR,CanaryCoreUtilitiesManager.kUtils().isDynamicColorAvailable());
        // Placed after the dark-mode and system-color defaults are written, so any read of those
        // keys inside the theme update finds a value.
        CanaryCoreThemeManager.kTheme().updateThemFileIfNeeded();
        ensureBoolKey(KEY_PREFS_NOTIFICATIONS_ONLY_UNREAD, false);
        ensureBoolKey(KEY_PREFS_URL_HOVER);
        ensureBoolKey(KEY_PREFS_SWIPE_TO_ARCHIVE);
        ensureBoolKey(KEY_PREFS_FILTER_PARTICIPANTS);
        ensureBoolKey(KEY_PREFS_TRACK_MESSAGE);
        ensureBoolKey(KEY_PREFS_DEFAULT_CLIENT, false);
        ensureDefaultInt(KEY_PREFS_MARK_AS_READ_AUTO, 0);
        ensureDefaultInt(KEY_PREFS_VIBRANCY_LEVEL, 1);
        // Transparency follows the vibrancy level on a first run: with the default level 1, 1 > 0
        // stores true; a stored level of 0 stores false.
        ensureBoolKey(KEY_PREFS_TRANSPARENCY, intForKey(KEY_PREFS_VIBRANCY_LEVEL) > 0);
        ensureDefaultInt(KEY_PREFS_FONT_SIZE_DEFAULT, 13);
        // Any platform other than Windows, including a null platformType, gets "Helvetica".
        ensureDefaultString(KEY_PREFS_FONT_DEFAULT, platformType!=CCPlatformType.WINDOWS?"Helvetica" : "Segoe UI");
        ensureDefaultString(KEY_PREFS_FONT_COLOR_DEFAULT, "0x000000");
        ensureBoolKey(KEY_PREFS_SEARCH_FILTER_TRASH, false);
        // The system time is narrowed to int by the cast before storing; both tracking keys
        // receive this value only when they are missing.
        ensureDefaultInt(KEY_PREFS_TRACKED_SEEN, (int) CCTime.kSystemTime());
        ensureDefaultInt(KEY_PREFS_TRACKED_NOTIF, (int) CCTime.kSystemTime());

        ensureBoolKey(KEY_PREFS_RESPECT_SUNSET);
        ensureBoolKey(KEY_PREFS_STATUS_UNREAD);
        ensureBoolKey(KEY_PREFS_BLOCK_TRACKING);
        ensureBoolKey(KEY_PREFS_SHOW_ACCOUNT_ICONS);
        ensureBoolKey(KEY_PREFS_OPEN_ATTS_IN_FINDER);
        ensureBoolKey(KEY_PREFS_THREAD_LIST_FORMAT, false);
        ensureBoolKey(KEY_PREFS_SHOW_SEPARATOR, false);
        ensureBoolKey(KEY_PREFS_FIRESTORE_SYNC, false);
        ensureBoolKey(KEY_PREFS_DIM_BULK_MAIL);
        ensureBoolKey(KEY_PREFS_DATA_DETECTORS);
        ensureBoolKey(KEY_PREFS_AUTOSAVE_DRAFTS);
        ensureBoolKey(KEY_PREFS_SIG_PER_ACCOUNT, false);
        ensureBoolKey(KEY_PREFS_ACCOUNT_COLORS);
        // Read after ensureBoolKey, so the cached flag is true on a first run and the stored value
        // on later runs.
        isAccountColorsEnable=boolForKey(KEY_PREFS_ACCOUNT_COLORS);
        ensureBoolKey(KEY_PREFS_COMPOSE_SUGGESTIONS);
        ensureDefaultString(KEY_PREFS_BROWSER, "In-App");
        ensureDefaultString(KEY_PREFS_NEW_EMAIL_SOUND, "Purr");
        ensureDefaultString(KEY_PREFS_READ_EMAIL_SOUND, "Pop");
        ensureDefaultString(KEY_PREFS_APP_ICON_THEME, "Dark");
        ensureDefaultInt(KEY_PREFS_APP_ICON_TYPE, 0);
        ensureBoolKey(KEY_PREFS_PROTECT_APP_ACCESS, false);
        // Touch ID inherits the protect-access value, which on a first run was just seeded false,
        // so both start false.
        ensureBoolKey(KEY_PREFS_TOUCH_ID_PROTECT, boolForKey(KEY_PREFS_PROTECT_APP_ACCESS));
        ensureBoolKey(KEY_PREFS_FONT_INCREMENT, true);
        ensureBoolKey(KEY_PREFS_PINNED_SECTION,true);

        // Keep the device ID in sync with the keychain and replace IDs containing '-' or '/'
        CCKeyChain cCKeyChain = new CCKeyChain("preferences");
        // Preferences lack an ID: the keychain's copy is reused unless it is missing or contains
        // '-' or '/'. In that case a new pseudo ID is generated and written to the keychain, and
        // the preferences always receive the final value. For example, a keychain value "ab-12" is
        // replaced in both places.
        if (objectForKey(KEY_PREFS_DEVICE_ID) == null) {
            String devId = cCKeyChain.getString(KEY_PREFS_DEVICE_ID);
            if (devId == null || devId.contains("-") || devId.contains("/")) {
                devId = CCDevice.getUniquePsuedoID();
                cCKeyChain.putString(KEY_PREFS_DEVICE_ID, devId);
            }
            setObject(KEY_PREFS_DEVICE_ID, devId);
        } else {
            if (cCKeyChain.getString(KEY_PREFS_DEVICE_ID) == null) {
                cCKeyChain.putString(KEY_PREFS_DEVICE_ID, stringForKey(KEY_PREFS_DEVICE_ID));
            } else {
                if (stringForKey(KEY_PREFS_DEVICE_ID).contains("-") || stringForKey(KEY_PREFS_DEVICE_ID).contains("/")) {
                    String devId = CCDevice.getUniquePsuedoID();
                    cCKeyChain.putString(KEY_PREFS_DEVICE_ID, devId);
                    setObject(KEY_PREFS_DEVICE_ID, devId);
                }
            }
        }

        // Runs on a background thread, so the process-safe copy under "DeviceID" is written after
        // ensureKeys() may have returned, using the value current when the task runs.
        ParallelExecutor.kAsync().executeAsync(() -> CCProcessSafeSharedPreference.appProcessSafeDefaults().putString("DeviceID", stringForKey(KEY_PREFS_DEVICE_ID)));
        CCLog.d("[CRITICAL]","Device ID: " + stringForKey(KEY_PREFS_DEVICE_ID));

        ensureBoolKey(KEY_PREFS_MOVE_ALL_MESSAGES, false);

        // CSS and invert levels both start at 0 and are only written when missing.
        ensureDefaultInt(KEY_PREFS_APPLY_CSS, 0);
        ensureDefaultInt(KEY_PREFS_INVERT_LEVEL, 0);

        ensureBoolKey(KEY_PREFS_ENCRYPT_MESSAGE);
        ensureBoolKey(KEY_PREFS_SIGN_MESSAGE);
        ensureBoolKey(KEY_PREFS_CRYPT);
        ensureDefaultInt(KEY_PREFS_CRYPT_OR_PGP_DEFAULT, 3);
        ensureDefaultInt(KEY_PREFS_CRYPT_LAST_USED, 2);
        ensureBoolKey(KEY_PREFS_CRYPT_ENCRYPT_BY_DEFAULT, false);

        // Three snooze prefixes; each one gets its own set of snooze keys in the loop below.
        _times = CCNullSafety.newList("sn", "ss", "sl");
        for (String prefix : _times) {
            // For each prefix, the eight snooze choices get an enabled flag defaulting to true,
            // and three integer values are seeded. With three prefixes that makes 24 flags and 9
            // integers, all written only when missing.
            ensureBoolKey(CanaryCoreSnoozeManager.PREF_TIME_TODAY(prefix) + SN_ENABLED);
            ensureBoolKey(CanaryCoreSnoozeManager.PREF_TIME_EVENING(prefix) + SN_ENABLED);
            ensureBoolKey(CanaryCoreSnoozeManager.PREF_TIME_TOMORROW(prefix) + SN_ENABLED);
            ensureBoolKey(CanaryCoreSnoozeManager.PREF_TIME_WEEKEND(prefix) + SN_ENABLED);
            ensureBoolKey(CanaryCoreSnoozeManager.PREF_TIME_NEXT_WEEK(prefix) + SN_ENABLED);
            ensureBoolKey(CanaryCoreSnoozeManager.PREF_TIME_NEXT_MONTH(prefix) + SN_ENABLED);
            ensureBoolKey(CanaryCoreSnoozeManager.PREF_TIME_SOMEDAY(prefix) + SN_ENABLED);
            ensureBoolKey(CanaryCoreSnoozeManager.PREF_TIME_DATE(prefix) + SN_ENABLED);
            ensureDefaultInt(CanaryCoreSnoozeManager.PREF_TIME_TODAY(prefix), 3);
            ensureDefaultInt(CanaryCoreSnoozeManager.PREF_TIME_WEEKEND(prefix) + SN_WEEKDAY, 7);
            ensureDefaultInt(CanaryCoreSnoozeManager.PREF_TIME_NEXT_WEEK(prefix) + SN_WEEKDAY, 2);
        }

        ensureBoolKey(KEY_PREFS_NOTIFICATIONS_SUMMARY);
        ensureBoolKey(KEY_PREFS_THREADING);
        ensureBoolKey(KEY_PREFS_USE_ANALYTICS);
        ensureBoolKey(KEY_PREFS_SWIPE_VIBRANT);
        ensureBoolKey(KEY_PREFS_ALWAYS_SHOW_FULL, false);
        ensureBoolKey(KEY_PREFS_VERBOSE_LOGGING, false);
        // Integer defaults for follow-up and the maybe-later button count; existing values are
        // kept.
        ensureDefaultInt(KEY_PREFS_MIN_FOLLOW_UP, 1);
        ensureDefaultInt(KEY_PREFS_MAYBE_LATER_BTN, 0);
        ensureBoolKey(KEY_PREFS_SUPPORT_CTA_BTN, true);
        // Migrate the old PGP management value to the new key
        if (doesKeyExist(KEY_PREFS_PGP_MANAGEMENT_OLD)) {
            // Maps the old value to the new one: 0 becomes 1, 2 becomes 0, and anything else,
            // including 1 or a non-integer read as the default 1, becomes 1. Deleting the old key
            // afterwards makes the migration run only once.
            int old = intForKey(KEY_PREFS_PGP_MANAGEMENT_OLD, 1);
            if (old == 0) {
                setInteger(KEY_PREFS_PGP_MANAGEMENT, 1);
            } else if (old == 2) {
                setInteger(KEY_PREFS_PGP_MANAGEMENT, 0);
            } else {
                setInteger(KEY_PREFS_PGP_MANAGEMENT, 1);
            }
            removeKey(KEY_PREFS_PGP_MANAGEMENT_OLD);
        }

        ensureBoolKey(KEY_PREFS_TIPS_TRICKS_NOTIFS);
        ensureBoolKey(KEY_PREFS_CONTACT_DETAIL_PANE);

        ensureDefaultInt(KEY_PREFS_TOOLTIPS_COUNT, 0);

        ensureBoolKey(KEY_PREFS_USE_COPILOT_COMPOSE);
        ensureBoolKey(KEY_PREFS_USE_COPILOT_INBOX);
        ensureBoolKey(KEY_PREFS_EXCLUDE_NEWSLETTER_IN_COPILOT);
        ensureBoolKey(KEY_PREFS_USE_COPILOT_SUMMARY);
        ensureBoolKey(KEY_PREFS_USE_COPILOT_CHATBOT);
        ensureDefaultInt(KEY_PREFS_CHAT_QUESTION_INDEX, 0);

        // Three notification action slots get integer defaults in the main store, only when each
        // is missing.
        ensureDefaultInt("io.canary.actions.notification.1", 0);
        ensureDefaultInt("io.canary.actions.notification.2", 1);
        ensureDefaultInt("io.canary.actions.notification.3", 3);

        // The process-safe store gets the main store's current values as its own defaults, so a
        // user-changed slot is carried over the first time the process-safe key is missing.
        CCProcessSafeSharedPreference.appProcessSafeDefaults().ensureDefaultInt("io.canary.actions.notification.1", intForKey("io.canary.actions.notification.1"));
        CCProcessSafeSharedPreference.appProcessSafeDefaults().ensureDefaultInt("io.canary.actions.notification.2", intForKey("io.canary.actions.notification.2"));
        CCProcessSafeSharedPreference.appProcessSafeDefaults().ensureDefaultInt("io.canary.actions.notification.3", intForKey("io.canary.actions.notification.3"));

        ensureDefaultInt(KEY_PREFS_COPILOT_TONE,0);

        // Analytics user properties are refreshed on every construction, which happens once per
        // process because of the singleton.
        CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyDeviceID, stringForKey(KEY_PREFS_DEVICE_ID));
        CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyEnabledReadReceipts, boolForKey(KEY_PREFS_TRACK_MESSAGE));
        CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyEnabledRetentionNotifications, boolForKey(KEY_PREFS_TIPS_TRICKS_NOTIFS));
    }

    /**
     * Turns each remote-config boolean into 1 or 0 for the integer undo keys. As with the other
     * ensure calls, only missing keys are written, so later remote changes do not overwrite stored
     * values.
     */
    public void ensureRemoteConfigPrefs() {
        ensureBoolKey(KEY_PREFS_HELP_IMPROVE_COPILOT, CanaryCoreRemoteConfigManager.kRemotes().getBool("help_improve_copilot"));
        ensureDefaultInt(KEY_PREFS_UNDO_SEND, CanaryCoreRemoteConfigManager.kRemotes().getBool("use_undo_send") ? 1 : 0);
        ensureDefaultInt(KEY_PREFS_UNDO_DELETE_TIME, CanaryCoreRemoteConfigManager.kRemotes().getBool("use_undo_delete") ? 1 : 0);
    }

    /**
     * Windows variant called from ensureKeys(): fixed values replace the remote-config lookups,
     * and the system-data string comes from the utilities manager, all written only when missing.
     */
    public void ensureRemoteConfigPrefsForWindows() {
        ensureBoolKey(KEY_PREFS_HELP_IMPROVE_COPILOT,true);
        ensureDefaultInt(KEY_PREFS_UNDO_SEND, 1);
        ensureDefaultString(KEY_PREFS_SYSTEM_DATA, CanaryCoreUtilitiesManager.kUtils().getSystemData());
        ensureDefaultInt(KEY_PREFS_UNDO_DELETE_TIME, 1);
    }

    /**
     * A null from the store becomes 0, so a missing key and a stored 0 look the same to callers.
     */
    public int intForKey(String key) {
        return CCNullSafety.ifNullThenDefault(CanaryCoreUserDefaults.kDefaults().getInteger(key), 0);
    }

    /**
     * Unlike the one-argument form, this checks the stored object's type, returning def when the
     * value is null or not an integer; the PGP migration uses it with def 1.
     */
    public int intForKey(String key, int def) {
        Object value = objectForKey(key);
        return CCNullSafety.ifNullOrNotIntThenDefault(value, def);
    }

    /**
     * Reads the "shouldShowNewPurchase" flag, a key that none of the shown code seeds.
     */
    public boolean isNewInstall(){
        return boolForKey("shouldShowNewPurchase");
    }

    public Long longForKey(String key) {
        return CanaryCoreUserDefaults.kDefaults().getLong(key);
    }

    public Object objectForKey(String key) {
        return CanaryCoreUserDefaults.kDefaults().getObject(key);
    }

    public void removeKey(String key) {
        CanaryCoreUserDefaults.kDefaults().removeObject(key);
    }

    public void setBool(String key, boolean val) {
        CanaryCoreUserDefaults.kDefaults().setBool(key, val);
    }

    public void setInteger(String key, int value) {
        CanaryCoreUserDefaults.kDefaults().setInteger(key, value);
    }

    public void setLong(String key, long value) {
        CanaryCoreUserDefaults.kDefaults().setLong(key, value);
    }

    public void setObject(String key, Object value) {
        CanaryCoreUserDefaults.kDefaults().setObject(key, value);
    }

    /**
     * Goes through setObject rather than a string-specific setter, so stringForKey reads the value
     * back with a plain cast.
     */
    public void setString(String key, String value) {
        CanaryCoreUserDefaults.kDefaults().setObject(key, value);
    }

    /**
     * A missing key returns null; a stored value that is not a String makes the cast throw
     * ClassCastException.
     */
    public String stringForKey(String key) {
        Object value = objectForKey(key);
        return (String) value;
    }

    /**
     * Builds a new list on each call: 44 fixed keys, then 16 snooze keys per prefix. With the
     * three prefixes set in ensureKeys() that is 44 + 3 × 16 = 92 entries.
     */
    public ArrayList<String> syncedPrefs() {
        ArrayList<String> keys = CCNullSafety.newList(
                KEY_PREFS_APPLY_CSS, KEY_PREFS_ARCHIVE_ON_SEND, KEY_PREFS_AVATARS, KEY_PREFS_BEAUTIFUL_IMAGES,
                KEY_PREFS_BLOCK_TRACKING, KEY_PREFS_COMPOSE_SIZE, KEY_PREFS_DARK_MODE, KEY_PREFS_DEFAULT_CLIENT,
                KEY_PREFS_DIM_BULK_MAIL, KEY_PREFS_FONT_COLOR_DEFAULT, KEY_PREFS_FONT_DEFAULT, KEY_PREFS_FONT_SIZE_DEFAULT,
                KEY_PREFS_HAS_SIGNED_UP, KEY_PREFS_LANGUAGE, KEY_PREFS_LINKS_IN_BACKGROUND, KEY_PREFS_MARK_AS_READ_AUTO,
                KEY_PREFS_MESSAGE_PREVIEW, KEY_PREFS_MESSAGE_SUMMARY, KEY_PREFS_MOVE_ALL_MESSAGES, KEY_PREFS_NEW_AVATARS,
                KEY_PREFS_NEW_EMAIL_SOUND, KEY_PREFS_NOTIFICATIONS_ACTION, KEY_PREFS_NOTIFICATIONS_SENT_SOUND, KEY_PREFS_NOTIFICATIONS_READ,
                KEY_PREFS_NOTIFICATIONS_SMART, KEY_PREFS_READ_EMAIL_SOUND, KEY_PREFS_OPEN_ATTS_IN_FINDER, KEY_PREFS_REMOTE_CONTENT,
                KEY_PREFS_RESPECT_SUNSET,
                KEY_PREFS_SEARCH_FILTER_TRASH, KEY_PREFS_SELECT_NEW_THREAD_ON_MOVE, KEY_PREFS_SHOW_ACCOUNT_ICONS, KEY_PREFS_SHOW_SEPARATOR,
                KEY_PREFS_SIGN_UP_COUNT, KEY_PREFS_STATUS_ICON, KEY_PREFS_STATUS_UNREAD, KEY_PREFS_SWIPE_TO_ARCHIVE,
                KEY_PREFS_THREAD_LIST_FORMAT, KEY_PREFS_TRACK_MESSAGE, KEY_PREFS_TRANSPARENCY, KEY_PREFS_UNIFIED_INBOX,
                KEY_PREFS_URL_HOVER, KEY_PREFS_VIBRANCY_LEVEL, KEY_PREFS_UNDO_SEND);
        // Lists both the enabled flags and the base time and weekday keys for each prefix,
        // including several base keys that ensureKeys() never seeds.
        for (String prefix : _times) {
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_TODAY(prefix) + SN_ENABLED);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_EVENING(prefix) + SN_ENABLED);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_TOMORROW(prefix) + SN_ENABLED);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_WEEKEND(prefix) + SN_ENABLED);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_NEXT_WEEK(prefix) + SN_ENABLED);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_NEXT_MONTH(prefix) + SN_ENABLED);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_SOMEDAY(prefix) + SN_ENABLED);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_DATE(prefix) + SN_ENABLED);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_TODAY(prefix));
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_EVENING(prefix));
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_TOMORROW(prefix));
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_WEEKEND(prefix) + SN_WEEKDAY);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_WEEKEND(prefix));
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_NEXT_WEEK(prefix) + SN_WEEKDAY);
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_NEXT_WEEK(prefix));
            keys.add(CanaryCoreSnoozeManager.PREF_TIME_NEXT_MONTH(prefix));
        }
        return keys;
    }

    /**
     * Reads the current flag and writes its negation in two separate store calls; for example, a
     * stored true becomes false.
     */
    public void toggleBoolForKey(String key) {
        CanaryCoreUserDefaults.kDefaults().setBool(key, !CanaryCoreUserDefaults.kDefaults().getBool(key));
    }

    /**
     * Clears only the help articles' stored last-index-version entry, whatever the flag passed in.
     */
    public void wipe(boolean remove) {
        removeKey(CanaryCoreHelpArticlesManager.kLastArticleIndexVersion);
    }
}
