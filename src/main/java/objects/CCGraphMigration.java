/*
 * Switches Microsoft Exchange accounts that still use EWS over to Graph, and decides when to ask
 * the user to reconnect them. migrate checks that the new login is a Graph login for the same
 * mailbox and can read a folder list, then switchToGraph saves folder settings, removes the EWS
 * folders locally, adopts the new login and starts rebuild, which syncs through Graph and restores
 * the settings by path. A separate flow runs on the main thread: showReconnectPromptsIfNeeded
 * tries a move without a sign-in for each eligible account, then shows one reconnect popup at a
 * time. Volatile flags and per-launch sets keyed by lowercased username hold the shared state, and
 * per-account JSON in the user defaults lets repairMigratedSession finish a move interrupted by a
 * restart.
 */
package objects;

import async.DelayedExecutor;
import async.Executor;

import caches.CanaryCoreKeyCache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreIndexManager;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreUserDefaults;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.pgp.objects.CCAlertAction;
import managers.views.CanaryCoreViewManager;

import resource.LocalStrings;

import shared.CCConnectivity;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCNotificationsManager;
import shared.CCOAuthentication;
import shared.CCPurchaseManager;
import shared.CCRealm;
import shared.impls.CCOAuthenticationImplementation;
import shared.impls.CCUtilityManagerImplementation;

// Moves Microsoft 365 accounts from EWS to Graph. Folder settings are saved by path before the switch, the EWS folders
// and their message keys are removed locally, and a Graph sync rebuilds the account before the settings are restored.
public final class CCGraphMigration {

  /**
   * Receives null when the move succeeded, or an Exception whose message is the user-facing text
   * built by fail.
   */
  public interface Completion {
    void call(Exception e);
  }

  /**
   * Log prefix; calls append the account name in brackets.
   */
  private static final String TAG = "[Graph][Migration]";

  public static final long SILENT_MOVE_TOKEN_TIMEOUT_SECONDS = 60;

  // How often the first Graph sync is tried after a switch and how long to wait between tries.
  private static final int SYNC_ATTEMPTS = 8;
  /**
   * With 8 attempts, at most 7 retries are scheduled, adding up to 7 × 15 = 105 seconds of waiting
   * on top of the sync time.
   */
  private static final long SYNC_RETRY_SECONDS = 15;

  // How long the migration feature flag is cached.
  private static final long FLAG_CACHE_MS = 60 * 1000;
  /**
   * Defaults key holding {"version": bundle version, "accounts": [lowercased usernames]} for
   * accounts already shown the reconnect popup.
   */
  private static final String RECONNECT_PROMPTS_KEY = "GraphReconnectPrompts";

  // Minimum time between two unforced purges of leftover EWS message keys.
  private static final long EWS_KEY_PURGE_INTERVAL_MS = 5 * 60 * 1000;

  /**
   * Opened in the browser by the popup's Learn More button.
   */
  static final String RECONNECT_INFO_URL =
    "https://learn.microsoft.com/exchange/clients-and-mobile-in-exchange-online/deprecation-of-ews-exchange-online";

  // Accounts whose switch to Graph failed during this launch.
  private static final Set<String> failedThisRun = ConcurrentHashMap.newKeySet();

  // Sessions whose first Graph sync after the switch is still awaited.
  private static final Set<String> rebuilding = ConcurrentHashMap.newKeySet();

  /**
   * Per-account time in milliseconds of the last purgeEWSKeys run; unforced runs inside the
   * 5-minute interval are skipped.
   */
  private static final Map<String, Long> lastEWSKeyPurge = new ConcurrentHashMap<>();

  // Sessions that switched during this launch; their saved EWS paths are kept until the next launch.
  private static final Set<String> switchedThisRun = ConcurrentHashMap.newKeySet();

  // The popup is open right now.
  private static volatile boolean signInAgainShowing;

  // Set when Learn More should wait for Canary's window to come back before showing the popup again.
  private static volatile boolean waitsForReturnAfterLearnMore;

  // The session of a Learn More popup that waits for Canary's window to come back to the foreground.
  private static final ReturnWait<CCSession> learnMoreWait = new ReturnWait<>();
  /**
   * Lowercased username whose reconnect sign-in was started from the popup; reconnectPromptDone
   * only closes the popup for this account.
   */
  private static volatile String reconnectUser;

  // A reconnect sign-in started from the popup is open.
  private static volatile boolean reconnectSignInOpen;

  // The popup is open right now.
  private static volatile boolean reconnectPromptShowing;

  // Not Now was clicked: no more prompts until the next launch.
  private static volatile boolean reconnectPromptsStopped;

  // A move without a sign-in is running.
  private static volatile boolean migratingWithoutSignIn;

  // Accounts a move without a sign-in was already tried for during this launch.
  private static final Set<String> migrationsTriedWithoutSignIn = ConcurrentHashMap.newKeySet();

  /**
   * Callback given to the last showReconnectPromptsIfNeeded call; Reconnect uses it to start the
   * sign-in, and it is reused to resume the prompt queue.
   */
  private static volatile ReconnectAction reconnectAction;

  // When the feature flag was last read, and what it found.
  private static volatile long flagReadAt;
  /**
   * Cached flag value; flagReadAt starts at 0, so the first migrationOn call always reads the
   * flag.
   */
  private static volatile boolean flag;

  /**
   * Only static members; no instances.
   */
  private CCGraphMigration() {}

  /**
   * Entry point once a new login exists for an EWS account: session is the account to switch and
   * graphSession carries the new login. The completion runs at most once, with null on success or
   * an exception whose message the user sees. Every failure path goes through fail, so the account
   * lands in failedThisRun and its next reconnect skips Graph.
   */
  public static void migrate(CCSession session, CCSession graphSession, Completion completion) {
    AtomicBoolean done = new AtomicBoolean();

    // Runs once; a failed move also drops the Graph login that came with it.
    Completion finish = error -> {
      // Guards against a second report, for example if the folder callback and the catch below
      // both end up calling finish.
      if (done.compareAndSet(false, true)) {
        // Only a failed move drops the new login; removeLogin returns early when the Graph session
        // has no OAuth object.
        if (error != null) removeLogin(graphSession.oauth != null ? graphSession.oauth.getAuthentication() : null, graphSession.keychainItem, graphSession.provider());
        if (error == null) CCGraphEvents.migrationSucceeded();
        completion.call(error);
        // Runs after the completion so the next account's popup can follow; it does nothing unless
        // this account's reconnect was started from the popup.
        reconnectPromptDone(session.username());
      }
    };
    String name  = session.username();

    CCGraphEvents.migrationStarted();
    try {
      // The new login must be a Graph one; otherwise the account stays on EWS unchanged.
      if (!graphSession.isGraph()) {
        CCLog.d(TAG + "[" + name + "]", "Sign-in isn't a Graph one, staying on EWS");
        finish.call(fail(session, "not_graph_login", "Canary couldn't switch " + name + " to Microsoft 365. The account still works as before."));
        return;
      }

      // Both logins have to belong to the same mailbox.
      CCOAuthenticationImplementation oa = session.oauth.getAuthentication();
      CCOAuthenticationImplementation na = graphSession.oauth.getAuthentication();
      // Null means both logins belong to one mailbox; otherwise the returned text is shown to the
      // user.
      String refusal = sameMailboxRefusal(name, graphSession.username(), oa.msalTenantId(), na.msalTenantId(), oa.msalUserId(), na.msalUserId());
      if (refusal != null) {
        CCLog.d(TAG + "[" + name + "]", "Not the same mailbox: " + refusal);
        // The address matched ignoring case, so the refusal came from the tenant or user id:
        // other_mailbox. A different address gives other_address.
        finish.call(fail(session, name.equalsIgnoreCase(graphSession.username()) ? "other_mailbox" : "other_address", refusal));
        return;
      }

      // One folder list confirms the mailbox is readable through Graph before anything is switched.
      graphSession.exchange().fetchFoldersWithCompletion((error, folders) -> {
        // An empty folder list counts as unreadable too, because nothing could be restored from
        // it.
        if (error != null || folders == null || folders.isEmpty()) {
          CCLog.d(TAG + "[" + name + "]", "Graph check failed, staying on EWS: " + error);
          finish.call(fail(session, "graph_unreadable", "Canary couldn't read " + name + " through Microsoft 365. The account still works as before."
            + (error != null && error.getMessage() != null ? " Error: " + error.getMessage() : "")));
          return;
        }

        // switchToGraph returns null on success or the failure exception, which finish reports
        // either way.
        finish.call(switchToGraph(session, graphSession));
      });
    }
    catch (Exception e) {
      // Catches exceptions thrown before the callback, such as reading the OAuth objects.
      CCLog.e(TAG + "[" + name + "]", "Migration failed: " + e);
      finish.call(fail(session, "error", "Canary couldn't switch " + name + " to Microsoft 365. The account still works as before."));
    }
  }

  /**
   * Reads the remote flag at most once per 60 seconds. Example: read at t=0, a call at t=30,000 ms
   * returns the cached value, and a call at t=60,001 ms reads again; at exactly 60,000 ms the
   * cached value is still used, because the test is strictly greater.
   */
  private static boolean migrationOn() {
    long at = System.currentTimeMillis();
    if (at - flagReadAt > FLAG_CACHE_MS) {
      flag = CCMicrosoftGraph.migratesExistingAccounts();
      flagReadAt = at;
    }
    return flag;
  }

  /**
   * First enabled account that reconnectsWithGraph accepts and that has not had a move without a
   * sign-in tried this launch. Iterating a copy keeps account list changes from disturbing the
   * loop.
   */
  private static CCSession nextSessionToMigrateWithoutSignIn() {
    for (CCSession s : new ArrayList<>(CanaryCoreAccountsManager.kAccounts().enabledAccounts())) {
      if (reconnectsWithGraph(s) && !migrationsTriedWithoutSignIn.contains(key(s.username()))) {
        return s;
      }
    }
    return null;
  }

  private static CCSession nextSessionToPromptForReconnect() {
    // The prompted list survives restarts but is reset by a new bundle version, so the loop
    // returns the first eligible account not prompted in this version.
    List<String> prompted = reconnectPromptedAccounts();
    for (CCSession s : new ArrayList<>(CanaryCoreAccountsManager.kAccounts().enabledAccounts())) {
      if (reconnectsWithGraph(s) && !prompted.contains(key(s.username()))) return s;
    }
    return null;
  }

  // Removes message keys still registered under the saved EWS folder paths.
  static void purgeEWSKeys(CCSession session, boolean force) {
    // Without a saved EWS path list there is nothing to purge.
    if (CanaryCoreUserDefaults.kDefaults().getString(ewsPathsKey(session.username())) == null) return;
    long now = System.currentTimeMillis();
    Long last = lastEWSKeyPurge.get(key(session.username()));
    // Unforced calls are throttled per account. Example: last purge at 1,000,000 ms and now
    // 1,200,000 ms gives 200,000 < 300,000, so it is skipped. The time is recorded before the
    // async work starts, so calls made while it runs are throttled too.
    if (!force && last != null && now - last < EWS_KEY_PURGE_INTERVAL_MS) return;
    lastEWSKeyPurge.put(key(session.username()), now);
    // Runs on the session's index queue, away from the caller's thread.
    session.indexQueue.executeAsync(() -> {
      JsonArray paths = ewsPaths(session);
      // Paths that a Graph folder uses too
      Set<String> tenantGraphPaths = new HashSet<>();
      for (CCFolder f : session.folders()) {
        if (f != null && f.isGraphFolder && f.path() != null) tenantGraphPaths.add(f.path());
      }

      int deleted = 0;
      for (JsonElement pe : paths) {
        // When a Graph folder uses the same path, keys under it may belong to Graph, so only
        // EWS-looking keys are removed there.
        boolean tenantGraph = tenantGraphPaths.contains(pe.getAsString());
        List<CCKey> keys = (List<CCKey>) CCRealm.kRealm().keysForFolder(pe.getAsString());
        for (CCKey k : keys) {
          // Under a path shared with a Graph folder only keys with EWS item ids go.
          if (session.username().equals(k.session) && (!tenantGraph || isEWSItemKey(k))) {
            CanaryCoreKeyCache.kKeys().unregisterKey(k, k.mid);
            deleted++;
          }
        }
      }
      // Nothing left to remove: the saved path list is dropped, except for an account switched
      // this launch, whose later rebuild purges still need it until the next launch.
      if (deleted == 0) {
        if (!switchedThisRun.contains(key(session.username()))) {
          CanaryCoreUserDefaults.kDefaults().removeObject(ewsPathsKey(session.username()));
        }
        return;
      }
      // Key changes are written once for the whole batch, then the visible folder is refreshed.
      CCRealm.kRealm().synchronizeKeyChangesSync();
      CCLog.d(TAG + "[" + session.username() + "]", "Removed " + deleted + " message keys left under EWS folders");
      CanaryCoreActiveManager.kCore().refreshActiveFolder();
    });
  }

  // Syncs the account through Graph and restores the saved folder settings, retrying a few times.
  private static void rebuild(CCSession session) {
    // Set.add returns false when a rebuild for this account is already running, so only one retry
    // chain exists per account.
    if (!rebuilding.add(key(session.username()))) return;
    rebuild(session, SYNC_ATTEMPTS);
  }

  /**
   * remaining counts this attempt too; the first call passes SYNC_ATTEMPTS.
   */
  private static void rebuild(CCSession session, int remaining) {
    CCFolderSynchronizationManager.kSync().synchronizeServerContentForAccount(session, synced -> {
      // Forced so the 5-minute throttle never skips the purge after a sync.
      purgeEWSKeys(session, true);

      // Done only when the sync succeeded and the settings were applied; restoreFolderSettings
      // returns false while the account has no Graph folders yet.
      if (synced && restoreFolderSettings(session)) {
        rebuilding.remove(key(session.username()));
        return;
      }

      // Example: remaining 2 schedules one more attempt in 15 seconds with remaining 1, and that
      // attempt gives up if it also falls short.
      if (remaining > 1) {
        DelayedExecutor.getInstance().executeDelayed(() -> rebuild(session, remaining - 1), SYNC_RETRY_SECONDS, TimeUnit.SECONDS);
        return;
      }

      // The saved settings stay in the defaults and are picked up on the next launch.
      rebuilding.remove(key(session.username()));
      CCLog.d(TAG + "[" + session.username() + "]", "First Graph sync not finished, will finish on next launch");
    });
  }

  /**
   * Username of the account a login object reconnects, or null when the login is not based on an
   * existing session.
   */
  public static String reconnectAccount(CCLoginObject lo) {
    CCSession original = lo != null && lo.isBasedOnSession ? lo.originalSession : null;
    return original != null ? original.username() : null;
  }

  /**
   * A finished reconnect lets the next account's popup follow.
   */
  public static void reconnectEnded(String username) {
    reconnectPromptDone(username);
  }

  /**
   * Only logins that sessionToMigrate accepts count. Adding the account to failedThisRun makes
   * reconnectsWithGraph false for the rest of the launch.
   */
  public static void reconnectFailed(CCLoginObject lo, String errorType) {
    CCSession session = sessionToMigrate(lo, errorType);
    if (session == null) return;
    failedThisRun.add(key(session.username()));
    CCLog.d(TAG + "[" + session.username() + "]", "Graph sign-in failed, the next reconnect uses EWS");
    reconnectPromptDone(session.username());
  }

  // Closes the reconnect started from the popup and lets the next account's popup follow.
  private static synchronized void reconnectPromptDone(String username) {
    // Synchronized because sign-in results and button callbacks can arrive from different threads;
    // both flags must be set for a popup-started reconnect to be open.
    if (!reconnectSignInOpen || !reconnectPromptShowing) return;
    // Another account's sign-in ending leaves this popup's reconnect open.
    if (username == null || !key(username).equals(reconnectUser)) {
      CCLog.d(TAG + "[" + username + "]", "Not this account's reconnect, it stays open");
      return;
    }
    CCLog.d(TAG + "[" + username + "]", "Reconnect over, the next account's popup follows");
    reconnectSignInOpen = false;
    reconnectUser = null;
    reconnectPromptShowing = false;
    // Read once from the volatile field so the null check and the call use the same callback.
    ReconnectAction reconnect = reconnectAction;
    if (reconnect != null) {
      // The next popup follows after a 1-second delay.
      DelayedExecutor.getInstance().executeDelayed(() -> showReconnectPromptsIfNeeded(reconnect), 1, TimeUnit.SECONDS);
    }
  }

  // Accounts prompted in this app version.
  private static List<String> reconnectPromptedAccounts() {
    // Returns an empty list when nothing is saved, when the saved version differs from the running
    // bundle version, or when parsing throws.
    List<String> names = new ArrayList<>();
    try {
    String json = CanaryCoreUserDefaults.kDefaults().getString(RECONNECT_PROMPTS_KEY);
    JsonObject wrap = json != null ? JsonParser.parseString(json).getAsJsonObject() : null;
    if (wrap == null || !wrap.has("version") || wrap.get("version").getAsInt() != CCUtilityManagerImplementation.bundleVersion || !wrap.has("accounts")) {
      return names;
    }
    for (JsonElement a : wrap.getAsJsonArray("accounts")) names.add(a.getAsString());
    }
    catch (Exception e) { CCLog.e(TAG, "Couldn't read the prompted accounts: " + e); }
    return names;
  }

  public static String reconnectStatus(CCSession session) {
    // The localized format string receives the session's display name.
    return String.format(CCLocalizationManager.STR(LocalStrings.Graph_Reconnect_Status), session.sessionName());
  }

  public static String reconnectTitle(CCSession session) {
    return String.format(CCLocalizationManager.STR(LocalStrings.Graph_Reconnect_Title), session.sessionName());
  }

  public static boolean reconnectsWithGraph(CCSession session) {
    // Eligible for Graph, and Graph did not already fail for this account during this launch.
    return shouldMigrateSession(session) && !failedThisRun.contains(key(session.username()));
  }

  // Removes the EWS folders and their message keys locally and remembers their paths.
  static void removeEWSFolders(CCSession session) {
    // Special folder references that point at EWS folders are cleared before those folders are
    // removed.
    if (isEWSFolder(session.inbox())) session.setInboxRef(null);
    if (isEWSFolder(session.sent())) session.setSent(null);
    if (isEWSFolder(session.drafts())) session.setDrafts(null);
    if (isEWSFolder(session.junk())) session.setJunk(null);
    if (isEWSFolder(session.trash())) session.setTrash(null);
    if (isEWSFolder(session.archive())) session.setArchive(null);
    if (isEWSFolder(session.starred())) session.setStarred(null);

    // New paths are appended to any list saved earlier. The JsonPrimitive check keeps a path from
    // being added twice when this runs again, as in repairMigratedSession.
    JsonArray paths = ewsPaths(session);
    Map<CCFolder, ArrayList> midsForFolder = new LinkedHashMap<>();
    int removed = 0;
    for (CCFolder f : session.folders()) {
      if (!isEWSFolder(f)) continue;
      if (f.path() != null && !paths.contains(new JsonPrimitive(f.path()))) {
        paths.add(f.path());
      }
      ArrayList mids = new ArrayList();
      // Each key of the folder is unregistered, and its message ids are collected without
      // duplicates for the index purge below.
      for (CCKey k : CanaryCoreKeyCache.kKeys().keysForFolder(f)) {
        CanaryCoreKeyCache.kKeys().unregisterKey(k, k.mid);
        if (k.mid != null && !mids.contains(k.mid)) mids.add(k.mid);
      }

      midsForFolder.put(f, mids);
      session.attemptToRemoveFolder(f);
      CCFolderSynchronizationManager.kSync().deleteFolderLocally(f);
      removed++;
    }
    // Key removals are written before the index is purged for each removed folder.
    CCRealm.kRealm().synchronizeKeyChangesSync();
    midsForFolder.forEach((folder, mids) -> CanaryCoreIndexManager.kIndex().purgeMids(mids, folder));

    // An empty path list is not written, so purgeEWSKeys keeps returning early for that account.
    if (paths.size() > 0) {
      CanaryCoreUserDefaults.kDefaults().setString(ewsPathsKey(session.username()), paths.toString());
    }
    CCLog.d(TAG + "[" + session.username() + "]", "Removed " + removed + " EWS folders locally");
  }

  /**
   * Does nothing without both an OAuth object and a keychain item; errors are logged and not
   * thrown.
   */
  static void removeLogin(CCOAuthenticationImplementation oauth, String kci, int provider) {
    if (oauth == null || kci == null) return;
    try {
      // The MSAL sign-in stays while another account still uses it.
      if (!oauth.msalLoginUsedByAnotherAccount(kci, provider)) {
        oauth.removeMSALSignIn(kci, provider);
      }
      // The keychain entry and the Graph sign-in record go even when the MSAL sign-in itself stays
      // for another account.
      CCOAuthentication.FXKeychain.remove(kci);
      CCMicrosoftGraph.forgetGraphSignIn(kci);
    }
    catch (Exception e) {
      CCLog.e(TAG, "Couldn't remove a login: " + e);
    }
  }

  // Finishes a migration that was interrupted: leftover EWS folders or saved settings not yet restored.
  public static void repairMigratedSession(CCSession session) {
    // Runs only for Graph accounts that have no rebuild in progress.
    if (session == null || !session.isGraph() || rebuilding.contains(key(session.username()))) return;
    purgeEWSKeys(session, false);
    boolean ewsFolder = false;
    for (CCFolder f : session.folders()) ewsFolder |= isEWSFolder(f);
    // Settings still saved mean the restore never finished.
    boolean settingsPending = CanaryCoreUserDefaults.kDefaults().getString(foldersKey(session.username())) != null;
    if (!ewsFolder && !settingsPending) return;

    CCLog.d(TAG + "[" + session.username() + "]", "Finishing migration: EWS folders " + ewsFolder + ", saved settings " + settingsPending);
    // Settings are saved only when none are pending, so an earlier full list is not replaced by
    // the folders that are still left.
    if (ewsFolder && !settingsPending) saveFolderSettings(session);
    removeEWSFolders(session);
    CanaryCoreFirestoreManager.kFirestore().updatedItem(session);
    // The rebuild syncs and restores the settings saved above or earlier.
    rebuild(session);
  }

  // Applies the saved settings to the Graph folders by path. Returns false while there are no Graph folders yet.
  static boolean restoreFolderSettings(CCSession session) {
    // No saved settings: nothing to restore, which counts as done.
    String json = CanaryCoreUserDefaults.kDefaults().getString(foldersKey(session.username()));
    if (json == null) return true;

    JsonArray saved;
    try { saved = JsonParser.parseString(json).getAsJsonArray(); }
    catch (Exception e) {
      // Saved data that cannot be parsed is dropped and counted as restored, so rebuild does not
      // retry it.
      CanaryCoreUserDefaults.kDefaults().removeObject(foldersKey(session.username()));
      return true;
    }
    int total = 0;
    int matched = 0;
    for (CCFolder f : session.folders()) {
      if (f == null || !f.isGraphFolder) continue;
      total++;
      // Graph folder paths are split into lowercased components to match how saveFolderSettings
      // stored them.
      JsonObject s = matchFor(folderPathComponents(f.path()), saved);
      if (s == null) continue;
      matched++;
      // A missing or non-primitive value reads as false.
      f.setFavorited(bool(s, "fav"));
      f.prefs().setObject(bool(s, "watch"), CCFolder.FPREF_KEY_WATCH);
      f.setShowInSlack(bool(s, "slack"));
      if (s.has("z") && s.get("z").isJsonPrimitive()) f.setZIndex(s.get("z").getAsInt());
      if (s.has("color") && s.get("color").isJsonPrimitive()) {
        f.prefs().setObject(s.get("color").getAsString(), CCFolder.FPREF_KEY_COLOR);
      }
    }
    // No Graph folders yet: the saved settings are kept and the caller tries again later.
    if (total == 0) return false;
    // Once Graph folders exist, the saved settings are removed even if no folder matched.
    CanaryCoreUserDefaults.kDefaults().removeObject(foldersKey(session.username()));
    CCLog.d(TAG + "[" + session.username() + "]", "Restored settings of " + matched + " folders");
    CanaryCoreViewManager.kViews().refreshFolderSelectionView();
    return true;
  }

  // The saved entry whose path ends with the given components; the shortest such path wins.
  static JsonObject matchFor(List<String> components, JsonArray saved) {
    // Example: components [inbox, projects] against saved paths [inbox, projects] and [top, inbox,
    // projects]; both end with them, and the 2-component path wins. A saved path shorter than the
    // components, such as [projects], is skipped.
    if (components.isEmpty()) return null;
    JsonObject best = null;
    int bestSize = Integer.MAX_VALUE;
    for (JsonElement e : saved) {
      if (!e.isJsonObject() || !e.getAsJsonObject().has("path") || !e.getAsJsonObject().get("path").isJsonArray()) continue;
      JsonArray path = e.getAsJsonObject().getAsJsonArray("path");
      if (path.size() < components.size()) continue;
      boolean match = true;
      for (int i = 0; i < components.size() && match; i++) {
        // Compares each component with the saved path's tail, aligned at the end.
        match = components.get(i).equals(path.get(path.size() - components.size() + i).getAsString());
      }
      // Strictly shorter wins, so among equal lengths the first saved entry stays.
      if (match && path.size() < bestSize) {
        best = e.getAsJsonObject();
        bestSize = path.size();
      }
    }
    return best;
  }

  /**
   * Returns null when the logins match, or the message to show. The address check ignores case.
   * Tenant and user ids are only compared when the old value is non-empty; for example, an old
   * tenant id of null is never compared.
   */
  static String sameMailboxRefusal(String sessionUsername, String graphUsername, String oldTenant, String newTenant,
                                   String oldUser, String newUser) {
    if (graphUsername == null || !graphUsername.equalsIgnoreCase(sessionUsername)) {
      return "You signed in as " + graphUsername + ", but this account is " + sessionUsername + ". Sign in as " + sessionUsername + " to reconnect it.";
    }
    if ((oldTenant != null && !oldTenant.isEmpty() && !oldTenant.equals(newTenant))
      || (oldUser != null && !oldUser.isEmpty() && !oldUser.equals(newUser))) {
      // Same address, but another tenant or user id.
      return "This sign-in belongs to a different " + sessionUsername + " mailbox. Sign in with the account you added to Canary.";
    }
    return null;
  }

  /**
   * Replaces any earlier saved list with one entry per EWS folder that has a path, storing
   * lowercased path components with favorite, watch, Slack, z-index and color settings.
   */
  static void saveFolderSettings(CCSession session) {
    JsonArray saved = new JsonArray();
    for (CCFolder f : session.folders()) {
      if (!isEWSFolder(f) || f.path() == null) continue;
      JsonArray components = new JsonArray();
      for (String c : folderPathComponents(f.path())) components.add(c);
      JsonObject entry = new JsonObject();
      entry.add("path", components);
      entry.addProperty("fav", f.favorited());
      entry.addProperty("watch", f.isWatched());
      entry.addProperty("slack", f.showInSlack());
      entry.addProperty("z", f.zIndex());
      Object color = f.prefs().objectForPref(CCFolder.FPREF_KEY_COLOR, null);
      // Color is stored only when the preference holds a String.
      if (color instanceof String) entry.addProperty("color", (String) color);
      saved.add(entry);
    }
    CanaryCoreUserDefaults.kDefaults().setString(foldersKey(session.username()), saved.toString());
    CCLog.d(TAG + "[" + session.username() + "]", "Saved settings of " + saved.size() + " folders");
  }

  // The EWS session a Graph login is meant to replace, or null.
  public static CCSession sessionToMigrate(CCLoginObject lo, String errorType) {
    // Only logins based on an existing session qualify.
    CCSession original = lo != null && lo.isBasedOnSession ? lo.originalSession : null;
    if (original == null) return null;
    // The error type must start with "Graph_", and the original must be an Exchange MSAL account
    // not yet on Graph.
    if (errorType == null || !errorType.startsWith("Graph_") || !original.useExchange || !original.isMSAL() || original.isGraph()) return null;
    return original;
  }

  /**
   * Rewrites the list under the current bundle version; an older version's list reads as empty, so
   * after an upgrade only this account is stored.
   */
  private static void setReconnectPrompted(CCSession session) {
    List<String> names = reconnectPromptedAccounts();
    if (!names.contains(key(session.username()))) names.add(key(session.username()));
    JsonArray accounts = new JsonArray();
    names.forEach(accounts::add);
    JsonObject wrap = new JsonObject();
    wrap.addProperty("version", CCUtilityManagerImplementation.bundleVersion);
    wrap.add("accounts", accounts);
    CanaryCoreUserDefaults.kDefaults().setString(RECONNECT_PROMPTS_KEY, wrap.toString());
  }

  // True for an MSAL Exchange account still on EWS while Graph and the migration flag are on.
  public static boolean shouldMigrateSession(CCSession session) {
    return session != null && session.useExchange && session.isMSAL() && !session.isGraph()
      && CCMicrosoftGraph.isAvailable() && migrationOn();
  }

  /**
   * Reconnect keeps reconnectPromptShowing set until reconnectPromptDone. Not Now stops prompts
   * for the launch. Learn More opens the page and shows the popup again at once, or when the
   * window returns.
   */
  private static void showReconnectAlert(CCSession session) {
    ArrayList<CCAlertAction> actions = new ArrayList<>();
    actions.add(CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Reconnect), () -> {
      // Set before the callback so reconnectPromptDone can recognize this account's sign-in when
      // it ends.
      reconnectUser = key(session.username());
      reconnectSignInOpen = true;
      CCGraphEvents.prompt("reconnect");
      ReconnectAction reconnect = reconnectAction;
      if (reconnect != null) reconnect.call(session);
    }));
    actions.add(CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Not_Now), () -> {
      CCLog.d(TAG + "[" + session.username() + "]", "Not Now, no more prompts until the next launch");
      // Kept in memory only, so prompting resumes on the next launch.
      reconnectPromptsStopped = true;
      reconnectPromptShowing = false;
      CCGraphEvents.prompt("not_now");
    }));
    actions.add(CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Learn_More), () -> {
      // Either the popup comes back with Canary's window, or it is shown again right away.
      if (waitsForReturnAfterLearnMore) learnMoreOpened(session);
      CCPurchaseManager.kPurchase().openUrlInBrowser(RECONNECT_INFO_URL);
      CCGraphEvents.prompt("learn_more");
      if (!waitsForReturnAfterLearnMore) showReconnectAlert(session);
    }));
    CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(reconnectTitle(session), CCLocalizationManager.STR(LocalStrings.Graph_Reconnect_Reason), actions);
  }

  /**
   * Popup opened from the sidebar; unlike the queued prompts, it ignores Not Now and does not
   * record the account as prompted.
   */
  public static void showReconnectPopup(CCSession session) {
    Executor.ensureOnMainThread(() -> {
      if (!reconnectsWithGraph(session) || reconnectPromptShowing || migratingWithoutSignIn) return;
      reconnectPromptShowing = true;
      CCLog.d(TAG + "[" + session.username() + "]", "Showing the reconnect popup from the sidebar");
      CCGraphEvents.prompt("shown");
      showReconnectAlert(session);
    });
  }

  // Tries each account's move without a sign-in first, then prompts the accounts still on EWS one at a time.
  public static void showReconnectPromptsIfNeeded(ReconnectAction action) {
    // The callback is stored even when this call returns early, so later resumes use the newest
    // one.
    reconnectAction = action;
    Executor.ensureOnMainThread(() -> {
      if (reconnectPromptsStopped || reconnectPromptShowing || migratingWithoutSignIn) return;
      CCSession noSignIn = nextSessionToMigrateWithoutSignIn();
      if (noSignIn != null) {
        // Marked as tried before the attempt, so each account gets one move without a sign-in per
        // launch, whatever the result; the busy flag blocks popups meanwhile.
        migrationsTriedWithoutSignIn.add(key(noSignIn.username()));
        migratingWithoutSignIn = true;
        CCLog.d(TAG + "[" + noSignIn.username() + "]", "Trying the move without a sign-in");
        AtomicBoolean done = new AtomicBoolean();
        try {
          // The result is not checked: success or failure, the loop goes on to the next account,
          // and accounts still eligible are prompted later.
          CCConnectivity.kConnectivity().migrateSessionWithoutSignIn(noSignIn, moved -> {
            // Either the callback or the catch resumes the loop, never both.
            if (!done.compareAndSet(false, true)) return;
            migratingWithoutSignIn = false;
            // Ends once every eligible account has been tried, because each try adds the account
            // to migrationsTriedWithoutSignIn.
            showReconnectPromptsIfNeeded(action);
          });
        }
        catch (Exception e) {
          CCLog.e(TAG + "[" + noSignIn.username() + "]", "Move without a sign-in failed: " + e);
          if (done.compareAndSet(false, true)) {
            migratingWithoutSignIn = false;
            showReconnectPromptsIfNeeded(action);
          }
        }
        return;
      }
      CCSession prompting = nextSessionToPromptForReconnect();
      // No account left to prompt: the queue stops here.
      if (prompting == null) return;
      reconnectPromptShowing = true;
      // Recorded before showing, so this account is not prompted again in this bundle version.
      setReconnectPrompted(prompting);
      CCLog.d(TAG + "[" + prompting.username() + "]", "Showing the reconnect popup");
      CCGraphEvents.prompt("shown");
      showReconnectAlert(prompting);
    });
  }

  private static final String EWS_PATHS_PREFIX = "GraphMigrationEWSPaths_";

  /**
   * At most one sign-in again popup is open at a time; both buttons clear the flag, and only
   * Reconnect runs signIn.
   */
  public static void showSignInAgainPopup(CCSession session, Runnable signIn) {
    Executor.ensureOnMainThread(() -> {
      if (signInAgainShowing) return;
      signInAgainShowing = true;
      CCLog.d(TAG + "[" + session.username() + "]", "Showing the sign-in again popup from the sidebar");
      ArrayList<CCAlertAction> actions = new ArrayList<>();
      actions.add(CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Reconnect), () -> { signInAgainShowing = false; signIn.run(); }));
      actions.add(CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Not_Now), () -> signInAgainShowing = false));
      CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(reconnectTitle(session), CCLocalizationManager.STR(LocalStrings.Account_Sign_In_Again_Reason), actions);
    });
  }

  /**
   * Settings must be saved before removeEWSFolders, because saving reads the EWS folders that the
   * removal deletes. Whether adoptMSAL worked is judged by session.isGraph afterwards, not by the
   * exception.
   */
  private static Exception switchToGraph(CCSession session, CCSession graphSession) {
    String name = session.username();
    String oldKci = session.keychainItem;
    String newKci = graphSession.keychainItem;
    CCLog.d(TAG + "[" + name + "]", "Switching from " + oldKci + " to " + newKci);
    boolean online = session.isOnline();
    try {
      saveFolderSettings(session);
      removeEWSFolders(session);
      session.oauth.getAuthentication().adoptMSAL(graphSession.oauth.getAuthentication(), newKci, graphSession.ignoreCertificate());
    }
    catch (Exception e) {
      CCLog.e(TAG + "[" + name + "]", "Switch failed: " + e);
    }
    // The login was not adopted: the saved folder settings are discarded and a failure is
    // returned.
    if (!session.isGraph()) {
      CCLog.d(TAG + "[" + name + "]", "Login not taken, staying on EWS");
      CanaryCoreUserDefaults.kDefaults().removeObject(foldersKey(name));
      return fail(session, "login_not_taken", "Canary couldn't switch " + name + " to Microsoft 365. The account still works as before.");
    }
    // Keeps the saved EWS paths for the rest of this launch; see purgeEWSKeys.
    switchedThisRun.add(key(name));
    try {
      session.resetExchange();
      session.hasInvalidCredentials = false;
      // An account that was offline before the switch is marked to reconnect later.
      if (!online) {
        session.lastReconnect = null;
        session.needsReconnect = true;
      }
      // The persisted hash is set before the account is saved.
      session.setLastPersistedHash(session.serializedHash());
      CCRealm.kRealm().saveAccount(session);
      // The old login is removed only when the account now uses a different keychain item.
      if (oldKci != null && !oldKci.equals(session.keychainItem)) {
        removeLogin(session.oauth.getAuthentication(), oldKci, 4);
      }
      CanaryCoreFirestoreManager.kFirestore().updatedItem(session);
      // Cleared so notifications are subscribed again for the new login.
      session.hasSubscribed = false;
      CCNotificationsManager.kNotifier().subscribeAccount(session);
      CanaryCoreSendLaterManager.kSendLater().updateSignInForSession(session);
      failedThisRun.remove(key(name));
      rebuild(session);
      CanaryCoreViewManager.kViews().refreshFolderSelectionView();
    }
    catch (Exception e) {
      // Once the login is adopted the move counts as done, and a later repairMigratedSession call
      // finishes what is left.
      CCLog.e(TAG + "[" + name + "]", "Finishing the switch failed, the next launch finishes it: " + e);
    }
    return null;
  }

  private static final String FOLDERS_PREFIX = "GraphMigrationFolders_";

  static String foldersKey(String username) {
    return FOLDERS_PREFIX + key(username);
  }

  static boolean isEWSFolder(CCFolder f) {
    // An EWS folder has an Exchange folder id and is not a Graph folder.
    return f != null && f.exchangeFolderId != null && !f.isGraphFolder;
  }

  public static boolean isEWSFolderOfGraphAccount(CCFolder f) {
    return isEWSFolder(f) && f.session() != null && f.session().isGraph();
  }

  // EWS item ids contain '+' or '/'.
  static boolean isEWSItemId(String mid) {
    // Example: "AB+cd" and "AB/cd" return true; "ABcd" and null return false.
    return mid != null && (mid.indexOf('+') >= 0 || mid.indexOf('/') >= 0);
  }

  static boolean isEWSItemKey(CCKey k) {
    // Looks up the item id stored for the key's uid and tests it with isEWSItemId.
    return isEWSItemId(CanaryCoreRelationsManager.kRelations().eidForHash(k.uid));
  }

  private static String key(String username) {
    // Locale.ROOT lowercasing gives the same key under any default locale; every per-account set,
    // map and defaults key here is built with it.
    return username != null ? username.toLowerCase(Locale.ROOT) : "";
  }

  private static void learnMoreOpened(CCSession session) {
    learnMoreWait.start(session);
    CCLog.d(TAG + "[" + session.username() + "]", "Learn More, the popup comes back when Canary's window does");
  }

  /**
   * Marks the account failed for this launch, reports the failure code and returns the user-facing
   * exception.
   */
  private static Exception fail(CCSession session, String code, String message) {
    failedThisRun.add(key(session.username()));
    CCGraphEvents.migrationFailed(code);
    return new Exception(message);
  }

  /**
   * Example: "Inbox/Projects/" gives [inbox, projects]; "/" and null give an empty list, which
   * matchFor never matches.
   */
  static List<String> folderPathComponents(String path) {
    List<String> components = new ArrayList<>();
    if (path == null) return components;
    for (String c : path.toLowerCase(Locale.ROOT).split("/")) {
      if (!c.isEmpty()) components.add(c);
    }
    return components;
  }

  private static boolean bool(JsonObject o, String key) {
    // A missing or non-primitive value counts as false.
    return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
  }

  // Called when Canary's main window is activated (true) or deactivated (false).
  public static void mainWindowActivation(boolean open) {
    // Non-null only on the first activation after the window was left with a Learn More wait
    // pending.
    CCSession promptSession = learnMoreWait.activation(open);
    if (promptSession == null) return;
    // The account no longer qualifies, or prompts were stopped: the popup is closed and the queue
    // resumes with the next account.
    if (!reconnectsWithGraph(promptSession) || reconnectPromptsStopped) {
      reconnectPromptShowing = false;
      ReconnectAction reconnect = reconnectAction;
      if (reconnect != null) showReconnectPromptsIfNeeded(reconnect);
      return;
    }
    CCLog.d(TAG + "[" + promptSession.username() + "]", "Back from Learn More, showing the popup again");
    Executor.ensureOnMainThread(() -> showReconnectAlert(promptSession));
  }

  public static void waitForReturnAfterLearnMore() {
    // Stays set for the rest of the launch; Learn More then waits for the window to return.
    waitsForReturnAfterLearnMore = true;
  }

  /**
   * Starts the reconnect sign-in for the given account.
   */
  public interface ReconnectAction {
    void call(CCSession session);
  }

  /**
   * Returns an empty array when nothing is saved or the JSON cannot be read, so callers can always
   * iterate it.
   */
  private static JsonArray ewsPaths(CCSession session) {
    try {
      String json = CanaryCoreUserDefaults.kDefaults().getString(ewsPathsKey(session.username()));
      if (json != null) return JsonParser.parseString(json).getAsJsonArray();
    }
    catch (Exception e) {
      CCLog.e(TAG + "[" + session.username() + "]", "Couldn't read the EWS folder paths: " + e);
    }
    return new JsonArray();
  }

  static String ewsPathsKey(String username) {
    return EWS_PATHS_PREFIX + key(username);
  }

  // Holds a value until the window has been left and then activated again.
  static final class ReturnWait<T> {
    /**
     * The value to hand back, or null when nothing waits.
     */
    private T waiting;
    /**
     * Set once the window has been deactivated since start.
     */
    private boolean left;

    /**
     * A new start replaces any value still waiting and resets the left flag.
     */
    synchronized void start(T value) {
      waiting = value;
      left = false;
    }

    /**
     * Example: after start(s), activation(true) returns null because the window was not left;
     * activation(false) sets left; the next activation(true) returns s and clears the wait.
     */
    synchronized T activation(boolean open) {
      if (waiting == null) return null;
      if (!open) {
        left = true;
        return null;
      }
      if (!left) return null;
      left = false;
      T held = waiting;
      waiting = null;
      return held;
    }

    /**
     * True from start until the activation that hands the value back.
     */
    synchronized boolean isWaiting() {
      return waiting != null;
    }
  }
}
