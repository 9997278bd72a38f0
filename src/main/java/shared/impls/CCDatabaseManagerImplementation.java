package shared.impls;

import caches.CanaryCoreEMLCache;
import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreThreadCache;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import managers.CCEMLHelper;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreMetadataManager;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreStartupManager;
import managers.CanaryCoreTextIndexer;
import managers.CanaryCoreUnsubscribeManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCFolder;

import shared.CCHandler;
import shared.CCLog;
import shared.CCRealm;

/**
 * Handles database purges and version bookkeeping
 * when the application is installed or updated
 */
public abstract class CCDatabaseManagerImplementation {
  /**
   * Key of the persisted package version
   */
  public static final String PERSISTENCE_PACKAGE_VERSION = "PersistencePackageVersion";

  public static final String DB_SCHEMA_VERSION = "schemaVersion";

  public static final int NewSubVersion = 245;
  public static final int SubVersion = 195;
  protected static final int UpdatedAfter = 414;

  public static final String isNewInstallKey = "isNewInstallKey";
  public static final String ShouldShowNewSubscription = "shouldShowNewSubscription";
  public static final String shouldShowNewPurchase = "shouldShowNewPurchase";
  public static final String ShouldShowSubscription = "shouldShowSubscription";
  public static final String ShouldShowAllPlatform = "ShouldShowAllPlatform";
  public static final String expiryTimeSubscription = "expiryTimeSubscription";
  public static final String shouldShowTooltip = "shouldShowTooltip";
  public static final String TRIAL_EXPIRY_7DAYS = "trialExpiry7Days";
  public static final String USE_V3_PRICE = "useV3Price";
  /**
   * Purge check bool
   */
  public boolean didPurgeDatabase = false;
  /**
   * Indicate if the app was just updated
   */
  public boolean wasAppUpdated = false;
  /**
   * Folder cache
   */
  private ConcurrentHashMap folders;

  private ConcurrentHashMap midMap;
  private ArrayList cleanedThreads;

  public CCDatabaseManagerImplementation() {
    this.ensureFileProtection();

    this.midMap = new ConcurrentHashMap();
    this.cleanedThreads = new ArrayList();

    // Perform update checks and purge if needed
    Object oldVersion = this.persistenceBundleVersion();
    // Read once before the version checks below, so the update-count reset and the release-notes
    // flag both see the same install state.
    boolean newInstall = CCStartupManagerImplementation.isNewInstall();

    CCLog.d("[CRITICAL]", "Bundle Version: " + CanaryCoreUtilitiesManager.kUtils().fullPackageVersion() + ", Old Version: " + oldVersion);

    // Reset update count whenever the app is installed or updated
    if (newInstall || CanaryCoreUtilitiesManager.kUtils().isNewerVersion(CanaryCoreUtilitiesManager.kUtils().packageVersion(), oldVersion)) {
      // Runs on a fresh install or when the current package version is newer than the persisted
      // one.
      CanaryCorePreferencesManager.kPreferences().setInteger(CanaryCorePreferencesManager.KEY_PREFS_UPDATE_COUNT, 0);
    }

    // Release notes are flagged only for an update, never on a fresh install.
    if (!newInstall && CanaryCoreUtilitiesManager.kUtils().isNewerVersion(CanaryCoreUtilitiesManager.kUtils().packageVersion(), oldVersion)) {
      CanaryCorePreferencesManager.kPreferences().setBool(CanaryCorePreferencesManager.KEY_PREFS_SHOW_RELEASE_NOTES, true);
    }

    // The major check runs first and the minor path is an else-if, so at most one purge runs per
    // launch.
    boolean purgeForMajor = this.needsToPurgeForMajorUpdate();
    if (purgeForMajor) {
      CCLog.d("[CRITICAL]", "Purging for major update");
      this.cleanHelper(false);

      CCRealm.kRealm().migrateAccountsRealmIfNeeded();
      this.didPurgeDatabase = true;
      // Removed before showVersionUpdateWindowIfNeeded reads the persisted version; the current
      // version is written again just below.
      CanaryCoreUserDefaults.kDefaults().removeObject(CCDatabaseManagerImplementation.PERSISTENCE_PACKAGE_VERSION);
    } else if (this.needsToPurgeDB() || this.checkForCrash()) {
      CCLog.d("[CRITICAL]", "Purging for minor update");
      this.cleanHelper(false);
      // Only the minor path clears folders; the major path migrates the accounts realm instead.
      CCRealm.kRealm().clearFolders();
      this.didPurgeDatabase = true;
    }

    // Must run before the current version is stored below; otherwise the persisted and current
    // versions would always match and no update would be flagged.
    this.showVersionUpdateWindowIfNeeded();

    // Mark the version as seen
    CanaryCoreUserDefaults.kDefaults().setObject(CCDatabaseManagerImplementation.PERSISTENCE_PACKAGE_VERSION, CanaryCoreUtilitiesManager.kUtils().packageVersion());

    // Set only after the new version has been persisted.
    if (purgeForMajor)
      CanaryCoreUserDefaults.kDefaults().setBool("PerformedMajorUpdate", true);
  }

  /**
   * Always false, so the minor purge depends only on needsToPurgeDB.
   */
  private boolean checkForCrash() {
    return false;
  }

  /**
   * Cleans files and purges database
   * @param purgeImages
   */
  private void cleanHelper(boolean purgeImages) {
    // Files are removed first, then each cache and index is purged. Both constructor paths pass
    // false.
    this.cleanApplicationSupportDirectory(purgeImages);

    CanaryCoreTextIndexer.kTextIndexer().purge();
    CanaryCoreRelationsManager.kRelations().purge();
    CanaryCoreHeaderCache.kHeaders().purge();
    CanaryCoreThreadCache.kThreads().purge();
    CanaryCoreEMLCache.kEML().purge();
    CCEMLHelper.kEMLHelper().purge();
    CanaryCoreUnsubscribeManager.kUnsubscribe().cleanup();

    // Reset folder cache
    CCFolder.setNeedsCleaning();

    // Update link management
    CanaryCoreLinkManager.kLinks().purge();
    CanaryCoreMetadataManager.kMetadata().cleanup();
  }

  /**
   * Wipe the application
   */
  private void cleanup() {

    // cleanup passes false to wipe while purge passes true; that argument is the cleanImages flag.
    this.wipe(false);
  }

  /**
   * Wipe the application
   */
  public void purge() {
    this.wipe(true);
  }

  /**
   * Wipe and relaunch application
   */
  public void cleanupAndRelaunch() {
    // Order is wipe, reset core, relaunch. Relaunch gets true here and false from
    // purgeAndRelaunch.
    this.cleanup();

    // This should reset provider side of the core
    CanaryCoreStartupManager.kStartup().resetCore();

    // Relaunch
    this.relaunch(true);
  }

  /**
   * Wipe and relaunch application
   */
  public void purgeAndRelaunch() {
    this.purge();

    // This should reset provider side of the core
    CanaryCoreStartupManager.kStartup().resetCore();

    // Relaunch
    this.relaunch(false);
  }

  /**
   * Checks if the persistence database
   * is now older than the application version
   */
  protected boolean needsToPurgeDB() {
    throw new RuntimeException("Stub!!");
  }

  /**
   * Checks if the persistence database
   * is now older than the application version
   */
  protected boolean needsToPurgeForMajorUpdate() {
    throw new RuntimeException("Stub!!");
  }

  /**
   * Checks for a persisted version of the bundle.
   */
  public Object persistenceBundleVersion() {
    throw new RuntimeException("Stub!!");
  }

  /**
   * Relaunches the application
   * @param afterCleanup
   */
  public void relaunch(boolean afterCleanup) {
    throw new RuntimeException("Stub!");
  }

  /**
   * Implementation for cleaning
   * @param cleanImages
   */
  public void wipe(boolean cleanImages){
    throw new RuntimeException("Stub!");
  }

  /**
   * Implementation for cleaning
   */
  public void cleanApplicationSupportDirectory(boolean cleanImages){
    throw new RuntimeException("Stub!!");
  }

  private void ensureFileProtection() {
  }

  private void showVersionUpdateWindowIfNeeded() {
    // The app counts as updated if the cached version differs
    // from the current one and is not the initial placeholder
    Object current = CanaryCoreUtilitiesManager.kUtils().packageVersion();
    Object last = this.persistenceBundleVersion();

    // last must not be null, since equals is called on it. Integer 0 and "0.0.0" are initial
    // placeholders and never count as an update. Example: "1.2.0" to "1.3.0" flags an update;
    // "0.0.0" to "1.3.0" does not.
    if (!last.equals(current) && (
        (last instanceof Integer && (Integer) last != 0) || (last instanceof String && !"0.0.0".equals(last)))) {
      this.wasAppUpdated = true;
      CCHandler.postDelayed(() -> {
      }, 1);
    }
  }
}
