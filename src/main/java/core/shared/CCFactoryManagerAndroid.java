/*
 * Maps a service key to a newly built Android implementation, one case per key. Each call
 * constructs a new object, so any reuse is left to the caller. A key with no case, including a
 * misspelled one, ends in a RuntimeException naming that key.
 */
package core.shared;

import core.managers.realm.RealmManager;

import shared.impls.CCFactoryManagerImplementation;

// Creates the Android implementations for the factoried interfaces
public class CCFactoryManagerAndroid extends CCFactoryManagerImplementation {

  /**
   * Keys are matched exactly and case-sensitively. A null name throws NullPointerException from
   * the string switch before any case is tried.
   */
  @Override
  public Object getInstance(String name) {
    switch(name){
      case "kDatabase":
        return new CCDatabaseManagerAndroid();
      // Some keys carry no "k" prefix, such as this one, "SharedPref", "KeyChain" and "Crypto",
      // and callers must use their exact spelling.
      case "CCLevelDB":
        return new CCLevelDBAndroid();
      case "kSender":
        return new CCSendingManagerAndroid();
      case "kImages":
        return new CCImageManagerAndroid();
      case "kImageSaver":
        return new CCImageSaverAndroid();
      case "kFeatures":
        return new CCFeatureManagerAndroid();
      case "SharedPref":
        return new CCSharedPreferenceAndroid();
      // This key differs from "SharedPref" and returns the process-safe shared preference
      // implementation.
      case "SafeSharedPref":
        return new CCProcessSafeSharedPreferenceAndroid();
      case "KeyChain":
       return new CCKeyChainAndroid();
      // This key differs from "KeyChain" and returns the persistent keychain implementation.
      case "PKeyChain":
        return new CCPersistentKeyChainAndroid();
      case "kContacts":
        return new ContactManagerAndroid();
      case "kViews":
        return new CCViewManagerAndroid();
      case "kTheme":
        return new CCThemeManagerAndroid();
      case "kRating":
        return new CCRateManagerAndroid();
      case "kFiles":
        return new CanaryCoreAttachmentCacheAndroid();
      case "kAnalytics":
        return new CCAnalyticsManagerAndroid();
      case "kTextIndexer":
        return new CCTextIndexerAndroid();
      case "kEmbeddings":
        return new CCTextEmbeddingAndroid();
      case "ColorManager":
        return new CCColorManagerAndroid();
      case "kLink":
        return new CCLinkManagerAndroid();
      case "kResources":
        return new CCResourceManagerAndroid();
      case "kRemotes":
        return new CCRemoteConfigManagerAndroid();
      // The Realm entry returns RealmManager from core.managers.realm, not a class from this
      // package.
      case "kRealm":
        return new RealmManager();
      case "kBackground":
        return new CanaryCoreBackgroundManagerAndroid();
      case "kPurchase":
        return new CanaryCorePurchaseManagerAndroid();
      case "kLocale":
        return new CCLocalizationManagerAndroid();
      case "kConnectivity":
        return new CCConnectivityManagerAndroid();
      case "kUtils":
        return new CCUtilityManagerAndroid();
      case "kAuth":
        return new CanaryCoreAuthManagerAndroid();
      case "kUnsubscribe":
        return new CCUnsubscribeManagerAndroid();
      case "kDialog":
        return new CCAlertDialogManagerAndroid();
      // The "kTimer" key returns CCDrawingManagerAndroid, whose passes feed elapsed time to
      // drawing and update delegates.
      case "kTimer":
        return new CCDrawingManagerAndroid();
      case "kCalendars":
        return new CCCalendarManagerAndroid();
      case "kStatus":
        return new CCStatusManagerAndroid();
      case "kWidgets":
        return new CanaryCoreWidgetManagerAndroid();
      case "Crypto":
        return new CCCryptoAndroid();
      case "kStartup":
        return new CCStartupManagerAndroid();
      case "kNotifier":
        return new CCNotificationsManagerAndroid();
      case "kFirebase":
        return new CCFirebaseManagerAndroid();
      case "kFirestore":
        return new CCFirestoreManagerAndroid();
      case "kMemory":
        return new CCMemoryManagerAndroid();
      case "kLog":
        return new CCLoggerAndroid();
      case "kTime":
        return new CCTimeAndroid();
      case "kOAuth":
        return new CCOAuthenticationAndroid();
      // A new platform implementation needs a case here under the key its callers request.
      case "kLinkSession":
        return new CCLinkSessionAndroid();
    }
    // If no implementation found throw exception
    throw new RuntimeException(name + " is not found!");
  }

}
