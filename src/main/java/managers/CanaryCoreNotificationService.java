/*
 * A string-keyed publish and subscribe hub. addObserver creates one NotificationObservable per
 * notification name on first use and adds a java.util.Observer to it. postNotification forwards to
 * that name's observable, with or without a payload. Observers can be removed one at a time, or
 * all at once for a name, which also discards the name's entry. The public static strings are the
 * names that posters and listeners share. Access to the map is guarded by synchronizing on the map
 * itself.
 */
package managers;

import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class CanaryCoreNotificationService {
   private static volatile CanaryCoreNotificationService mInstance = null;
   /**
    * Names are matched by string equality, not by which field was used. Two fields with the same
    * text therefore reach the same observers.
    */
   public static String mailListNeedsRefresh = "MailListNeedsRefresh";
   public static String navigationNeedsRefresh = "NavigationNeedsRefresh";
   public static String threadUpdate = "threadUpdate";
   public static String sessionSearchChanged = "sessionSearchChanged";
   public static String activeSessionUpdated = "ActiveSessionUpdated";
   public static String activeThreadUpdated = "ActiveThreadUpdated";
   public static String selectedThreadsUpdated = "selectedThreadsUpdated";
   public static String accountWasRegistered = "AccountWasRegistered";
   public static String AutoCleanerDidChange = "AutoCleanerDidChange";
   public static String AccountWasEnabled = "AccountWasEnabled";
   public static String AccountWasDisabled = "AccountWasDisabled";
   public static String FilterUpdated = "FilterUpdated";
   /**
    * Has the same text as FilterUpdated, so posting or observing under either field reaches the
    * same observable.
    */
   public static String kNotificationFilterUpdated = "FilterUpdated";
   public static String FoldersChanged = "FoldersChanged";
   public static String DraftUpdated = "DraftUpdated";
   public static String AttachmentDownloadUpdated = "AttachmentDownloadUpdated";
   public static String notificationFavoritesUpdated = "FavoritesUpdated";
   public static String kNotificationImportantItemUpdated = "ImportantItemUpdated";
   public static String kNotificationReadReceiptsUpdated = "ReadReceiptsUpdated";
   public static String kNotificationNumLineUpdated = "NumLineUpdated";
   public static String avatarDownloaded = "avatarDownloaded";
   public static String kNotificationPrefsUpdated = "PrefsUpdated";
   public static String trackedUpdated = "TrackedUpdated";
   public static String CalendarDisplayUpdate = "CalendarDisplayUpdate";
   public static String kNotificationCalendarFetched = "calendarFetched";
   public static String kNotificationPGPKeysUpdated = "PGPKeysUpdated";
   public static String kNotificationPGPKeysAdded = "NewKeysAdded";
   public static String kNotificationCanaryCryptStateChanged = "CanaryCryptStateChanged";
   public static String kNotificationExportKeys = "kNotificationExportKeys";
   public static String NotificationDraftUpdated = "NotificationDraftUpdated";
   public static String notificationFontIncrementChanged = "FontIncrementChanged";
   public static String MenuFocusDidChange = "MenuFocusDidChange";
   public static String SearchTermRequested = "SearchTermRequested";
   public static String SelectAllMail = "SelectAllMail";
   public static String SelectAllSeachMail = "SelectAllSeachMail";
   public static String kNotificationSelectTemplate = "selectTemplate";
   public static String kNotificationReSync = "reSync";
   public static String mailListReloadVisibleRows = "mailListReloadVisibleRows";
   public static String folderListReloadVisibleRows = "folderListReloadVisibleRows";
   public static String ActiveFolderUpdated = "ActiveFolderUpdated";
   public static String kNotificationCopilotFragmentLooksGood = "CopilotLooksGood";
   public static String kNotificationCopilotFragmentDismiss = "CopilotDismiss";
   public static String kNotificationCopilotFragmentOption = "CopilotOption";
   public static String kNotificationCopilotFragmentSetting = "CopilotSettings";
   public static String kNotificationCopilotFragmentSettingDismiss = "CopilotSettingsDismiss";
   public static String kNotificationCopilotFragmentSuggestion = "CopilotSuggestion";
   public static String kNotificationCopilotFragmentTryAgain = "CopilotTryAgain";
   public static String kNotificationCopilotFragmentUpdate = "CopilotUpdate";
   public static String kNotificationCopilotResultAnimate = "CopilotResultAnimate";
   public static String kNotificationCopilotGenerateComplete = "CopilotGenerateComplete";
   public static String kNotificationCopilotListUpdated = "CopilotItemUpdated";
   public static String kNotificationCopilotWebViewListUpdated = "CopilotWebViewListItemUpdated";
   public static String kNotificationSummaryGenerated = "summaryGenerated";
   public static String kNotificationCopilotSummaryUpdated = "copilotSummaryUpdated";
   public static String kNotificationCopilotChatPrefsUpdated = "copilotChatPrefsUpdated";
   public static String kNotificationCopilotSummaryPrefsUpdated = "copilotSummaryPrefsUpdated";
   public static String kNotificationLastViewDataRefresh = "lastViewDataRefresh";
   public static String kNotificationPurchaseAccountUpdate = "purchaseAccountUpdate";
   public static String kNotificationFocusSearch = "focusSearch";
   public static String kNotificationUserHashmapReadReceiptsUpdated = "userHashmapReadReceiptsUpdated";
   public static String kNotificationSharedSessionUpdated = "ActiveSharedSessionUpdated";
   public static String kNotificationRefreshSharedInbox = "RefreshSharedInbox";
   public static String renderSucceeded = "RenderSucceeded";
   public static String kNotificationStatusSessionAuthenticated = "StatusSessionAuthenticated";
   public static String kNotificationSelectTicket = "SelectTicket";
   public static String kNotificationThreadKilled = "ThreadKilled";
   public static String kNotificationSessionReconnect = "SessionReconnect";
   public static String kNotificationMainContainerNavbar = "mainContainerNavbar";
   public static String kNotificationSwitchStateChange = "switchStateChange";
   public static String kNotificationSwipeActionUpdate = "SwipeActionUpdate";
   public static String kNotificationThreadActionUpdate = "ThreadActionUpdate";
   public static String kNotificationHideSwipeAction = "HideSwipeAction";
   public static String kNotificationUpdateDeviceList = "updateDeviceList";
   public static String kNotificationDismissDeviceList = "dismissDeviceList";
   public static String NotificationFeatureLockUpdated = "NotificationFeatureLockUpdated";
   public static String NotificationSearchTaskCancelled = "NotificationSearchTaskCancelled";
   public static String NotificationSyncableModified = "NotificationSyncableModified";
   public static String kNotificationPurchaseStateUpdated = "purchaseStateUpdated";
   public static String kNotificationPurchaseProductsUpdated = "purchaseProductsUpdated";
   public static String kNotificationPurchaseSeeOtherPlan = "purchaseSeeOtherPlan";
   public static String kNotificationFeatureDidComplete = "FeatureDidComplete";
   public static String kNotificationFeatureDidUpdate = "FeatureDidUpdate";
   public static String kNotificationReferFriendUpdated = "ReferFriendUpdated";
   public static String kNotificationAccountSyncedLocally = "AccountSyncedLocally";
   public static String kNotificationAccountSyncedEmls = "AccountSyncedEmls";
   public static String AccountSyncedNewFolders = "AccountSyncedNewFolders";
   public static String kNotificationMainContainerDefault = "MainContainerDefault";
   public static String kNotificationMainContainerMailList = "MainContainerMailList";
   public static String kNotificationThemeChanged = "ThemeChanged";
   public static String kNotificationSaveAllAttachment = "kNotificationSaveAllAttachment";
   public static String kNotificationSaveQRCode = "kNotificationSaveQRCode";
   public static String kNotificationStatusItemFinished = "kNotificationStatusItemFinished";
   public static String kNotificationFontSizeChanged = "FontSizeChange";
   public static String kNotificationEnterpriseUpdated = "EnterpriseUpdated";
   public static String kNotificationLanguageChanged = "LanguageChanged";
   public static String kNotificationFragmentStateUpdated = "VisibleStateUpdated";
   public static String kNotificationFavouriteUpdated = "favouriteStateUpdated";
   public static String kNotificationEnterpriseKeyUpdated = "EnterpriseKeysUpdated";
   public static String kNotificationHidePopOverOnClose = "hidePopOverOnClose";
   public static String kNotificationUnsubscribedNewsletter = "UnsubscribedNewsletter";
   public static String kNotificationWebViewResized = "WebViewResized";
   public static String kNotificationThreadPaneUpdated = "threadPaneUpdated";
   public static String kNotificationMemoryLow = "MemoryLow";
   public static String kNotificationVadeSecureUpdated = "vadeSecureUpdated";
   /**
    * One observable per name. Entries are created only by addObserver and dropped only by
    * removeAllObserver. Posting to a name with no entry does nothing.
    */
   public ConcurrentHashMap<String, NotificationObservable> observables;

   /**
    * Private, so the only instance is the one built by getInstance().
    */
   private CanaryCoreNotificationService() {
      this.observables = new ConcurrentHashMap();
   }

   /**
    * Double-checked locking on a volatile field. The instance is created once, and every thread
    * sees it fully constructed.
    */
   private static CanaryCoreNotificationService getInstance() {
      if (mInstance == null) {
         synchronized (CanaryCoreNotificationService.class) {
            if (mInstance == null) mInstance = new CanaryCoreNotificationService();
         }
      }

      return mInstance;
   }

   public static CanaryCoreNotificationService kNotifications() {
      return getInstance();
   }

   /**
    * The lookup and the put share one lock. Without it, two threads registering the first observer
    * for a name could each create an observable, and one put would overwrite the other, losing
    * that observer.
    */
   public void addObserver(String key, Observer observer) {
      synchronized(this.observables) {
         NotificationObservable observable = (NotificationObservable)this.observables.get(key);
         if (observable == null) {
            observable = new NotificationObservable();
            this.observables.put(key, observable);
         }

         observable.addObserver(observer);
      }
   }

   /**
    * Only the lookup holds the lock. Observer callbacks run after it is released, so other threads
    * adding or removing observers are not held up while observers run.
    */
   public void postNotification(String key, Object type) {
      NotificationObservable observable;
      synchronized(this.observables) {
         observable = (NotificationObservable)this.observables.get(key);
      }

      if (observable != null) {
         // A null payload selects the no-argument post, so null is never passed on as an argument.
         if (type == null) {
            observable.postNotification();
         } else {
            observable.postNotification(type);
         }
      }

   }

   /**
    * Clears the observers and drops the entry. Posts to this name then do nothing until
    * addObserver creates a new observable for it. An unknown name is ignored.
    */
   public void removeAllObserver(String key) {
      synchronized(this.observables) {
         NotificationObservable observable = (NotificationObservable)this.observables.get(key);
         if (observable != null) {
            observable.deleteObservers();
            this.observables.remove(key);
         }
      }

   }

   /**
    * Keeps the entry even when its last observer is removed, so the name stays in the map. An
    * unknown name or an observer that is not registered changes nothing.
    */
   public void removeObserver(String key, Observer observer) {
      synchronized(this.observables) {
         NotificationObservable observable = (NotificationObservable)this.observables.get(key);
         if (observable != null) {
            observable.deleteObserver(observer);
         }
      }

   }
}
