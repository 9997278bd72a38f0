/*
 * Keeps each enabled account's shared inboxes in a key-value database and mirrors them in memory,
 * grouped by account username and then by inbox key. Creating the single instance opens the
 * database, loads every stored inbox into the cache and starts a sync. In that sync, accounts that
 * are no longer enabled lose their inboxes, and each enabled account fetches its list from the
 * server, saving new or changed inboxes and deleting those the server no longer returns. Writes go
 * to the database first and then to the cache. Notification handling and the folder view read the
 * cached inboxes, for instance to find one by email.
 */
package managers;

import classes.CCSharedInbox;
import classes.CCSharedInboxRoute;

import databases.KeyValueDB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import managers.views.CanaryCoreViewManager;

import objects.CCNullSafety;
import objects.CCSession;

import org.json.JSONArray;
import org.json.JSONObject;

import serializers.LambdaSerializer;

import shared.CCLinkSession;
import shared.CCLog;

public class CanaryCoreSharedInboxManager {
    private static volatile CanaryCoreSharedInboxManager mInstance;

    /**
     * Inner maps are created on demand, when the first inbox for an account is loaded or saved.
     */
    private final Map<String, Map> sharedInboxesCache = new ConcurrentHashMap<>();  // sessionUsername -> (inbox key -> CCSharedInbox)
    /**
     * Usernames with a sync in progress; read and changed only under the instance lock, and every
     * exit from a sync removes the name so that a later request can run.
     */
    private final HashSet syncingAccounts = new HashSet<>();

    /**
     * Assigned by initializeDBs, which the constructor calls before anything reads it.
     */
    private KeyValueDB sharedInboxesDb;

    /**
     * Order matters: the database must be open before the cache load, and the load ends by
     * starting the server sync, so creating the instance already issues network requests.
     */
    public CanaryCoreSharedInboxManager() {
        this.initializeDBs();
        this.loadAllSharedInboxesIntoCache();
    }

    private static CanaryCoreSharedInboxManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreSharedInboxManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreSharedInboxManager();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreSharedInboxManager kSharedInbox() {
        return CanaryCoreSharedInboxManager.getInstance();
    }

    // Remove all shared inboxes of accounts that are no longer enabled
    public void cleanupRemovedAccounts() {
        // Cached usernames are compared against the enabled accounts; each cached one missing from
        // that list loses its database rows and its cache entry.
        HashSet activeUsernames = new HashSet();

        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            activeUsernames.add(session.username());
        }

        Set<String> cachedUsernames;
        synchronized (this) {
            cachedUsernames = sharedInboxesCache.keySet();
        }

        for (String username : cachedUsernames) {
            if (!activeUsernames.contains(username)) {
                CCLog.v("[SHARED_INBOX]", "Removing shared inboxes for removed account: " + username);
                this.removeAllSharedInboxesForSession(username);
            }
        }
    }

    /**
     * Deletes from the database outside the lock, then from the account's cache map if there is
     * one; an unknown account or key leaves the cache unchanged.
     */
    public void deleteSharedInbox(String key, String sessionUsername) {
        sharedInboxesDb.delObject(key);
        synchronized (this) {
            Map cache = sharedInboxesCache.get(sessionUsername);
            if (cache != null) {
                cache.remove(key);
            }
        }
    }

    /**
     * Returns null when the account has no cache map or the key is absent.
     */
    public CCSharedInbox getSharedInbox(String key, String sessionUsername) {
        synchronized (this) {
            Map cache = sharedInboxesCache.get(sessionUsername);
            if (cache == null) {
                return null;
            }
            return (CCSharedInbox) cache.get(key);
        }
    }

    /**
     * Scans every account's inboxes and returns the first whose sharedEmail matches, or null. A
     * null email never matches, and when two accounts hold the same email, which one is found
     * first depends on map iteration order.
     */
    public CCSharedInbox getSharedInboxForEmail(String email) {
        synchronized (this) {
            for (Map map : sharedInboxesCache.values()) {
                for (Object objectValue : map.values()) {
                    CCSharedInbox inbox = (CCSharedInbox) objectValue;
                    if (inbox.sharedEmail().equals(email)) {
                        return inbox;
                    }
                }
            }
        }
        return null;
    }

    /**
     * An inbox must be found for the email before anything happens; otherwise the method logs and
     * returns without posting. Types other than the two handled leave the active route unchanged
     * but still post kNotificationSelectTicket with the same data.
     */
    public void handleNotification(Map<String, String> data) {
        // If type is new_thread, navigate to shared inbox default route, if new_mention navigate to shared inbox @mentions route
        String email = data.get("shared_email");
        String type = data.get("type");

        CCSharedInbox inbox = this.getSharedInboxForEmail(email);
        if (inbox == null) {
            CCLog.v("[SHARED_INBOX]", "Notifications, No inbox found for email: " + email);
            return;
        }

        if ("new_thread".equals(type)) {
            CanaryCoreActiveManager.kCore().setActiveSharedInboxRoute(inbox.defaultRoute(), true);
        } else if ("new_mention".equals(type)) {
            // Takes the route at index 2 of the inbox's routes, so that list must hold at least
            // three entries.
            CanaryCoreActiveManager.kCore().setActiveSharedInboxRoute((CCSharedInboxRoute) inbox.routes().get(2), true);
        }

        CanaryCoreNotificationService.kNotifications().postNotification(
                CanaryCoreNotificationService.kNotificationSelectTicket, data
        );
    }

    /**
     * Stores each inbox as its serializableDict encoded with FST and rebuilds it with
     * CCSharedInbox.fromDict, so only what that dictionary holds survives a restart.
     */
    public void initializeDBs() {
        this.sharedInboxesDb = KeyValueDB.dbWithName("shared_inboxes.ldb", new LambdaSerializer(
                (Object obj) -> LambdaSerializer.serializeFSTMap(((CCSharedInbox)obj).serializableDict()),
                (byte[] bytes) ->  CCSharedInbox.fromDict(LambdaSerializer.deserializeFSTMap(bytes))
        ));
    }

    /**
     * Groups every stored inbox under the username it records, creating that account's map the
     * first time it appears, then starts syncSharedInboxes; runs from the constructor without
     * taking the lock.
     */
    public void loadAllSharedInboxesIntoCache() {
        this.sharedInboxesDb.enumerate((String key, Object obj) -> {
            CCSharedInbox inbox = (CCSharedInbox) obj;
            String sessionUsername = inbox.username();

            Map cache = sharedInboxesCache.get(sessionUsername);
            if (cache == null) {
                cache = new ConcurrentHashMap();
                sharedInboxesCache.put(sessionUsername, cache);
            }
            cache.put(inbox.key(), inbox);

            CCLog.v("[SHARED_INBOX]", "Loaded shared inbox " + inbox.name() + " for session " + sessionUsername);
        });

        this.syncSharedInboxes();
    }

    /**
     * Deletes each of the account's inboxes from the database by its own key, then drops the whole
     * account map; an account with no map is a no-op.
     */
    public void removeAllSharedInboxesForSession(String sessionUsername) {
        synchronized (this) {
            Map cache = sharedInboxesCache.get(sessionUsername);
            if (cache == null) {
                return;
            }

            for (Object objectKey : cache.keySet()) {
                String key = (String) objectKey;
                CCSharedInbox inbox = (CCSharedInbox) cache.get(key);
                sharedInboxesDb.delObject(inbox.key());
            }
            sharedInboxesCache.remove(sessionUsername);
        }
    }

    /**
     * The database write comes first, outside the lock; the cache entry then replaces any inbox
     * with the same key.
     */
    public void saveSharedInbox(CCSharedInbox inbox, String sessionUsername) {
        sharedInboxesDb.setObject(inbox.key(), inbox);

        synchronized (this) {
            Map cache = sharedInboxesCache.get(sessionUsername);
            if (cache == null) {
                cache = new ConcurrentHashMap();
                sharedInboxesCache.put(sessionUsername, cache);
            }
            cache.put(inbox.key(), inbox);
        }
    }

    // Sync shared inboxes from server for the given session
    public void syncSharedInboxForSession(String sessionUsername) {
        // The check and the add happen in one locked block, so two concurrent calls for the same
        // account cannot both start a sync.
        synchronized (this) {
            if (syncingAccounts.contains(sessionUsername)) {
                CCLog.v("[SHARED_INBOX]", "[" + sessionUsername + "] Already syncing shared inboxes, skipping duplicate request");
                return;
            }
            syncingAccounts.add(sessionUsername);
        }

        CCLinkSession ccLinkSession = CanaryCoreLinkManager.kLinks().getSession(sessionUsername);
        // Each early return clears the syncing flag itself, because the network callback that
        // normally clears it will not run.
        if (!ccLinkSession.isAuthenticated()) {
            CCLog.v("[SHARED_INBOX]", "[" + sessionUsername + "] Can't sync shared inboxes - link session not authenticated");
            synchronized (this) { syncingAccounts.remove(sessionUsername); }
            return;
        }

        // The admin key arrives in a callback; a null key ends the sync.
        ccLinkSession.getAdminAuthKey((String adminAuthKey) -> {
            if (adminAuthKey == null) {
                CCLog.v("[SHARED_INBOX]", "[" + sessionUsername + "] Can't sync shared inboxes - missing admin auth key");
                synchronized (this) { syncingAccounts.remove(sessionUsername); }
                return;
            }

            JSONObject postData = new JSONObject();
            CCNullSafety.putInJSONObject(postData, "email", sessionUsername);
            CCNullSafety.putInJSONObject(postData, "auth_key", adminAuthKey);

            String endpoint = String.format("%s/client/login", "https://api.mailservice.example");
            // The POST sends the account email and admin key; the callback carries out the rest of
            // the sync.
            CanaryCoreNetworkManager.kNetwork().post(endpoint, postData, (error, responseData) -> {
                // Clean up syncing state
                synchronized (this) {
                    // Cleared before any result checks, so a failed or empty response still frees
                    // the account for its next sync.
                    syncingAccounts.remove(sessionUsername);
                }

                if (error != null) {
                    CCLog.v("[SHARED_INBOX]", "[" + sessionUsername + "] Error syncing shared inboxes: " + error);
                    return;
                }

                JSONObject json = CCNullSafety.newJSONObject(responseData);
                // A missing status reads as 0 and counts as a failure, like any value other than
                // 200.
                int status = json.optInt("status", 0);
                if (status != 200) {
                    CCLog.v("[SHARED_INBOX]", "[" + sessionUsername + "] Failed to sync shared inboxes, status: " + status);
                    return;
                }

                JSONArray sharedInboxesData = json.optJSONArray("shared_inboxes");
                if (sharedInboxesData == null) {
                    CCLog.v("[SHARED_INBOX]", "[" + sessionUsername + "] No shared inboxes found or invalid response");
                    return;
                }

                boolean madeChanges = false;

                // Working map of the account's current inboxes; keys are removed as the server
                // lists them, so whatever remains after the loops is an inbox the server no longer
                // returns.
                Map cache = CCNullSafety.nullSafeModifiableMap(sharedInboxesCache.get(sessionUsername));

                for (int i = 0; i < sharedInboxesData.length(); i++) {
                    JSONObject inboxDictionary = sharedInboxesData.optJSONObject(i);
                    if (inboxDictionary == null) {
                        continue;
                    }

                    // Process each subinbox as its own inbox for the client
                    JSONArray inboxes = inboxDictionary.optJSONArray("inboxes");
                    if (inboxes == null) {
                        continue;
                    }

                    for (int j = 0; j < inboxes.length(); j++) {
                        JSONObject inboxJson = inboxes.optJSONObject(j);
                        if (inboxJson == null) {
                            continue;
                        }

                        // Clone inboxDictionary
                        JSONObject inboxDict = new JSONObject(inboxDictionary.toString());
                        // Single subinbox for client, not array
                        inboxDict.put("inboxes", new JSONArray().put(inboxJson));

                        // An entry with three sub-inboxes therefore yields three CCSharedInbox
                        // objects, each carrying the parent's shared fields and a single
                        // sub-inbox.
                        CCSharedInbox inbox = new CCSharedInbox(inboxDict);

                        // Compare with existing inbox if available
                        CCSharedInbox existingInbox = (CCSharedInbox) cache.get(inbox.key());
                        // A null existingInbox never equals the new one, so inboxes not yet cached
                        // fall through and are saved.
                        if (inbox.equals(existingInbox)) {
                            // Inbox hasn't changed, skip updating
                            cache.remove(inbox.key());
                            continue;
                        }

                        // Removed from the working map before saving, so the stale-entry pass
                        // below does not delete it.
                        cache.remove(inbox.key());

                        // Inbox is new or has changed, save it
                        this.saveSharedInbox(inbox, sessionUsername);
                        madeChanges = true;
                    }
                }

                // remove any shared inboxes that are no longer valid
                for (Object objectKey : cache.keySet()) {
                    // Each leftover key is deleted from both the database and the cache, and
                    // counts as a change.
                    String key = (String) objectKey;
                    this.deleteSharedInbox(key, sessionUsername);
                    madeChanges = true;
                }

                // The count is of top-level server entries, not sub-inboxes: two entries with
                // three sub-inboxes each log 2, though up to six inboxes are handled.
                CCLog.v("[SHARED_INBOX]", "[" + sessionUsername + "] Successfully synced " + sharedInboxesData.length() + " shared inboxes");

                // refresh in case shared inboxes changed
                if (madeChanges) {
                    CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                }
            });
        });
    }

    // Sync shared inboxes for all enabled accounts
    public void syncSharedInboxes() {
        // Cleanup runs first, so removed accounts are dropped before enabled ones sync; each
        // per-account sync finishes asynchronously, and this method returns without waiting.
        this.cleanupRemovedAccounts();

        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            this.syncSharedInboxForSession(session.username());
        }
    }

    // get a flattened list with one inbox per shared email
    public List<CCSharedInbox> uniqueSharedInboxes() {
        // An email already seen is skipped, so when several accounts hold the same email only the
        // first found, in map iteration order, is returned.
        Set emails = new HashSet();
        List<CCSharedInbox> inboxes = new ArrayList<>();

        synchronized (this) {
            for (String sessionUsername : sharedInboxesCache.keySet()) {
                Map cache = sharedInboxesCache.get(sessionUsername);
                for (Object objectKey : cache.keySet()) {
                    String key = (String) objectKey;
                    CCSharedInbox inbox = (CCSharedInbox) cache.get(key);

                    if (emails.contains(inbox.sharedEmail())) {
                        continue;
                    }

                    emails.add(inbox.sharedEmail());
                    inboxes.add(inbox);
                }
            }
        }

        return inboxes;
    }

}
