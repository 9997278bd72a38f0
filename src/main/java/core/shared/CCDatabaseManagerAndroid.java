/*
 * Handles the Android database lifecycle. It compares the stored "PersistencePackageVersion"
 * default with the running package version to decide whether to purge, reindex, or treat the
 * launch as a fresh install. wipe tears down every cache, store and credential, and relaunch
 * restarts the app. A missing stored version reads as 0, and every check treats 0 as a first
 * install, not an upgrade.
 */
package core.shared;

import android.app.Activity;
import android.content.Intent;

import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreThreadCache;

import classes.PersistentCounter;

import core.managers.CanaryCoreContextManager;

import io.dallelin.android.activities.MainActivity;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreImageManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreMetadataManager;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreStartupManager;
import managers.CanaryCoreTextIndexer;
import managers.CanaryCoreUnsubscribeManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.pgp.CanaryCorePGPManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCorePinnedThreadsManager;

import shared.CCRealm;
import shared.impls.CCDatabaseManagerImplementation;

public class CCDatabaseManagerAndroid extends CCDatabaseManagerImplementation {
  @Override
  protected boolean needsToPurgeDB() {
    // Both casts unbox, so the utilities value and the stored default must be Integer objects; any
    // other type throws ClassCastException. A purge happens only when a version is stored, differs
    // from the running one and is below 100. For example, stored 50 with running 469 purges, while
    // stored 0 (absent) or stored 469 does not.
    int version = (Integer) CanaryCoreUtilitiesManager.kUtils().packageVersion();
    int bundleVersion = (int)persistenceBundleVersion();
    return (bundleVersion != version && bundleVersion < 100 && bundleVersion != 0);
  }

  @Override
  protected  boolean needsToPurgeForMajorUpdate() {
    // This is the same test as needsToPurgeDB: stored 99 with a different running version returns
    // true, and stored 150 returns false.
    int version = (Integer) CanaryCoreUtilitiesManager.kUtils().packageVersion();
    int bundleVersion = (int)persistenceBundleVersion();
    return (bundleVersion != version && bundleVersion < 100 && bundleVersion != 0);
  }

  @Override
  public Object persistenceBundleVersion() {
    // Falls back to a boxed 0 when nothing is stored, so callers casting to int see 0 instead of
    // null.
    Object version = CanaryCoreUserDefaults.kDefaults().getObject("PersistencePackageVersion");
    return version != null ? version : 0;
  }

  /**
   * Clears state in a fixed order. First come the text index, relations, header and thread caches,
   * images, unsubscribe data, PGP data and accounts; then Firebase, the Realm database, pins,
   * counters, keychain and files; preferences are wiped last. isLoggedOut is forwarded to the
   * account, Realm, directory and preference steps.
   */
  @Override
  public void wipe(boolean isLoggedOut) {
    // Text Indexing
    CanaryCoreTextIndexer.kTextIndexer().purge();

    CanaryCoreRelationsManager.kRelations().purge();
    CanaryCoreHeaderCache.kHeaders().purge();
    CanaryCoreThreadCache.kThreads().purge();
    CanaryCoreImageManager.kImages().cleanup();
    CanaryCoreUnsubscribeManager.kUnsubscribe().cleanup();
    CanaryCorePGPManager.kPGP().cleanup();
    CanaryCoreAccountsManager.kAccounts().cleanupAccounts(isLoggedOut);

    // Firebase
    CanaryCoreFirebaseManager.kFirebase().purge();

    // Purge database
    CCRealm.kRealm().cleanup(isLoggedOut);

    // Pins
    CanaryCorePinnedThreadsManager.kPinned().purge();

    // Persistent counter
    PersistentCounter.resetAll();

    // Key chain
    CanaryCoreStartupManager.kStartup().unsetupKeychain();

    // Application support directory
    cleanApplicationSupportDirectory(isLoggedOut);

    // Links
    CanaryCoreLinkManager.kLinks().purge();

    CanaryCoreMetadataManager.kMetadata().cleanup();

    // Preferences
    CanaryCorePreferencesManager.kPreferences().wipe(isLoggedOut);
  }

  @Override
  public void cleanApplicationSupportDirectory(boolean isLoggedIn) {
    // Forwards the flag unchanged to the context manager's cleanDatabase; wipe passes its
    // isLoggedOut value here.
    CanaryCoreContextManager.kContext().cleanDatabase(isLoggedIn);
  }

  @Override
  public void relaunch(boolean cleanup) {
    Intent intent = new Intent(CanaryCoreContextManager.kApplicationContext(), MainActivity.class);
    // NEW_TASK is required to start an activity from an application context, and CLEAR_TASK drops
    // the existing back stack so MainActivity starts alone.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    CanaryCoreContextManager.kApplicationContext().startActivity(intent);
    // Finish the current activity if the context is one
    if(CanaryCoreContextManager.kApplicationContext() instanceof Activity){
      ((Activity)CanaryCoreContextManager.kApplicationContext()).finish();
    }
    // Ends the process after the new activity has been requested, so all in-memory singleton state
    // is discarded and rebuilt on the next launch.
    Runtime.getRuntime().exit(0);
  }

  public static boolean needToReindex() {
    int version = (Integer) CanaryCoreUtilitiesManager.kUtils().packageVersion();
    Object version2 = CanaryCoreUserDefaults.kDefaults().getObject("PersistencePackageVersion");
    if(version2 == null){
      version2 = 0;
    }
    // For example, stored 400 with running 469 returns true, while stored 0 (new install) or
    // stored 414 returns false.
    int bundleVersion = (int)version2;

    // Reindex when upgrading across package version 414
    if(bundleVersion != 0 && bundleVersion < 414 && version >= 414){
      return true;
    }

    return false;
  }

  public static boolean isNewInstall(){
    // Tests for a missing key directly, unlike persistenceBundleVersion, which maps a missing key
    // to 0.
    return  CanaryCoreUserDefaults.kDefaults().getObject("PersistencePackageVersion") == null;
  }

  public static boolean showSubscription(int packageVersion) {
    int version = (Integer) CanaryCoreUtilitiesManager.kUtils().packageVersion();
    Object version2 = CanaryCoreUserDefaults.kDefaults().getObject("PersistencePackageVersion");
    if(version2 == null){
      version2 = 0;
    }
    int bundleVersion = (int)version2;
    // True only when no version is stored (or 0 is stored) and the running version is at least
    // packageVersion. For example, packageVersion 400 on running 469 with nothing stored returns
    // true.
    return (bundleVersion == 0 && version >= packageVersion);
  }
}
