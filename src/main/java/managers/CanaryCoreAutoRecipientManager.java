/*
 * Keeps each session's auto recipients in memory (session to list), loaded from the realm store at
 * construction, along with a per-session integer type held in a preferences map under
 * KEY_PREFS_AUTO_RECIPIENTS. Registration rejects duplicates by case-insensitive email, saves to
 * the realm store, and tells the Firestore manager when asked. Changing a type also pushes the
 * whole map to remote user root data under "autoRecipient". As a CCFirestoreDelegate, the class
 * takes that dictionary back, stores it in preferences and posts a sync notification unless it
 * equals the last synced copy.
 */
package managers;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.InternetAddress;

import managers.preferences.CanaryCorePreferencesManager;

import objects.CCAutoRecipient;
import objects.CCNullSafety;

import shared.CCAnalyticsManager;
import shared.CCRealm;
import shared.impls.blocks.CCFirestoreDelegate;

public class CanaryCoreAutoRecipientManager implements CCFirestoreDelegate {

    // MARK Initialization

    public Map<String, ArrayList<CCAutoRecipient>> autoRecipientsDict = new ConcurrentHashMap<>();

    private static volatile CanaryCoreAutoRecipientManager mInstance  = null;

    public CanaryCoreAutoRecipientManager() {
        // Each session's list is taken as returned, then analytics are refreshed with the loaded
        // data.
        Map<String, ArrayList<CCAutoRecipient>> recipientsDict = CCRealm.kRealm().allAutoRecipients();
        for (String session : recipientsDict.keySet()) {
            autoRecipientsDict.put(session, recipientsDict.get(session));
        }

        CCAnalyticsManager.kAnalytics().updateAutoRecipientAnalytics();
    }

    private static CanaryCoreAutoRecipientManager getInstance() {
        if (mInstance == null) synchronized (CanaryCoreAutoRecipientManager.class) {
            if (mInstance == null) mInstance = new CanaryCoreAutoRecipientManager();
        }
        return mInstance;
    }

    public  static CanaryCoreAutoRecipientManager kAutoRecipients() { return CanaryCoreAutoRecipientManager.getInstance(); }

    // MARK: Interface

    public ArrayList<CCAutoRecipient> allAutoRecipients() {
        // The nested lock taken inside autoRecipientsForSession is the same monitor, and Java
        // monitors are reentrant, so this does not deadlock.
        synchronized (autoRecipientsDict) {
            ArrayList<CCAutoRecipient> autoRecipients = new ArrayList<>();
            for (String session : autoRecipientsDict.keySet()) {
                autoRecipients.addAll(autoRecipientsForSession(session));
            }
            return autoRecipients;
        }
    }


    /**
     * Only emails that the contact manager turns into a validated address are kept; the rest are
     * dropped silently.
     */
    public ArrayList<InternetAddress> autoRecipientNamesForSession(String session) {
        ArrayList<InternetAddress> names = new ArrayList<>();
        for (CCAutoRecipient recipient : autoRecipientsForSession(session)) {
            InternetAddress address = CanaryCoreContactManager.kContacts().validatedAddressForMailbox(recipient.getEmail());
            if (address != null) {
                names.add(address);
            }
        }
        return names;
    }

    public ArrayList<CCAutoRecipient> autoRecipientsForSession(String session) {
        if (session == null) return new ArrayList<>();
        synchronized (autoRecipientsDict) {
            // Returns a copy, so callers can iterate or remove from it without touching the stored
            // list.
            return autoRecipientsDict.get(session) == null ? new ArrayList<>() : new ArrayList<>(autoRecipientsDict.get(session));
        }
    }

    public CCAutoRecipient createAutoRecipient(String email, String session) {
        if (email != null && session != null) {
            // A random UUID becomes the recipient's key, the one removeAutoRecipientForKey matches
            // on. The Firestore manager is always notified on this path.
            CCAutoRecipient recipient = new CCAutoRecipient(UUID.randomUUID().toString(), email, session);
            registerAutoRecipient(recipient, true);
            return recipient;
        }
        return null;
    }

    public CCAutoRecipient recipientForEmail(String email, String session) {
        if (email == null || session == null) return null;
        for (CCAutoRecipient recipient : autoRecipientsForSession(session)) {
            if (recipient.getEmail() != null && recipient.getEmail().equalsIgnoreCase(email)) return recipient;
        }
        return null;
    }

    /**
     * Returns without changes for a null recipient, email or session, or when the email already
     * exists ignoring case. For example, "A@x" is not added if "a@x" exists, and no Firestore or
     * realm write happens.
     */
    public void registerAutoRecipient(CCAutoRecipient recipient, boolean notifyFirestore) {
        if (recipient == null) return;
        if (recipient.getEmail() == null) return;
        if (recipient.getSession() == null) return;
        synchronized (autoRecipientsDict) {
            ArrayList<CCAutoRecipient> recipients = autoRecipientsDict.get(recipient.getSession());
            if (recipients == null) {
                recipients = new ArrayList<>();
                autoRecipientsDict.put(recipient.getSession(), recipients);
            }
            for (CCAutoRecipient existingRecipient : recipients) {
                if (existingRecipient.getEmail() != null && existingRecipient.getEmail().equalsIgnoreCase(recipient.getEmail())) {
                    return;
                }
            }
            recipients.add(recipient);
            // The Firestore manager is told only when the flag is set; the realm save below
            // happens either way.
            if (notifyFirestore) {
                CanaryCoreFirestoreManager.kFirestore().createdItem(recipient);
            }
            CCRealm.kRealm().saveAutoRecipient(recipient);
        }
    }

    /**
     * Deletes from the realm store only when the session has a list. Removal relies on the
     * recipient's equals, and no Firestore notice is sent here.
     */
    public void removeAutoRecipient(CCAutoRecipient recipient) {
        synchronized (autoRecipientsDict) {
            ArrayList<CCAutoRecipient> recipients = autoRecipientsDict.get(recipient.getSession());
            if (recipients != null) {
                recipients.remove(recipient);
                CCRealm.kRealm().deleteAutoRecipient(recipient);
            }
        }
    }

    /**
     * The key is matched exactly against the UUID, and only the first match is removed.
     */
    public void removeAutoRecipientForKey(String key) {
        for (CCAutoRecipient recipient : allAutoRecipients()) {
            if (recipient.getUuid() != null && recipient.getUuid().equals(key)) {
                removeAutoRecipient(recipient);
                break;
            }
        }
    }

    public void removeSavedItemsForSession(String session) {
            // Iterates a copy, so removing each recipient from the stored list inside the loop
            // does not disturb the iteration. Each one is also reported deleted to Firestore.
            for (CCAutoRecipient recipient : autoRecipientsForSession(session)) {
                removeAutoRecipient(recipient);
                CanaryCoreFirestoreManager.kFirestore().deletedItem(recipient);
            }
    }

    // MARK: Preferences Management

    public void setTypeForSession(int type, String session) {
        // The map holds Double values because Gson decodes untyped JSON numbers as Double, and the
        // sync path stores Gson-parsed maps here. For example, type 2 is stored as 2.0, and
        // setting 2 again returns early with no writes.
        ConcurrentHashMap preferencesDict = (ConcurrentHashMap) CanaryCorePreferencesManager.kPreferences().objectForKey(CanaryCorePreferencesManager.KEY_PREFS_AUTO_RECIPIENTS);
        if (preferencesDict == null) preferencesDict = new ConcurrentHashMap();
        Object preferenceByEmail = preferencesDict.get(session);

        if (preferenceByEmail != null && ((Double) preferenceByEmail).intValue() == type) {
            return;
        }

        // The map is saved locally first, then analytics are refreshed, then the same map is sent
        // as remote root data.
        preferencesDict.put(session, (double) type);
        CanaryCorePreferencesManager.kPreferences().setObject(CanaryCorePreferencesManager.KEY_PREFS_AUTO_RECIPIENTS, preferencesDict);

        CCAnalyticsManager.kAnalytics().updateAutoRecipientAnalytics();

        CanaryCoreFirestoreManager.kFirestore().setUserRootDataWithKey("autoRecipient", preferencesDict);
    }

    /**
     * Returns 0 for a null or empty session, a missing or empty map, or a session with no entry.
     */
    public int typeForSession(String session) {
        if (CCNullSafety.nullOrEmpty(session)) return 0;

        ConcurrentHashMap preferencesDict = (ConcurrentHashMap) CanaryCorePreferencesManager.kPreferences().objectForKey(CanaryCorePreferencesManager.KEY_PREFS_AUTO_RECIPIENTS);
        if (preferencesDict == null || preferencesDict.isEmpty()) return 0;

        Object valueByEmail = preferencesDict.get(session);

        if (valueByEmail != null) {
            return ((Double) valueByEmail).intValue();
        }

        return 0;
    }

    /**
     * Initialized from preferences when the instance is created, before the constructor body runs.
     * Only userRootDictionaryUpdated refreshes it, and setTypeForSession does not.
     */
    private Map lastSyncDict = (ConcurrentHashMap) CanaryCorePreferencesManager.kPreferences().objectForKey(CanaryCorePreferencesManager.KEY_PREFS_AUTO_RECIPIENTS);


    @Override
    public void userRootDictionaryUpdated(ConcurrentHashMap<String, Object> rootDictionary) {
        if (rootDictionary == null) return;
        if (rootDictionary.get("autoRecipient") == null) return;
        // The value's toString is parsed as JSON into a ConcurrentHashMap, so its numbers come
        // back as Double, which matches the cast in typeForSession.
        ConcurrentHashMap autoRecipientDict = new Gson().fromJson(rootDictionary.get("autoRecipient").toString(), ConcurrentHashMap.class);

        if (autoRecipientDict == null) return;

        // Map equality compares entries, so a remote dictionary with the same content as the last
        // sync is ignored.
        if (lastSyncDict != null && lastSyncDict.equals(autoRecipientDict)) {
            return;
        }

        lastSyncDict = autoRecipientDict;

        // Replaces the whole local preference map with the remote one, then notifies listeners
        // with CCAutoRecipient.class as the payload.
        CanaryCorePreferencesManager.kPreferences().setObject(CanaryCorePreferencesManager.KEY_PREFS_AUTO_RECIPIENTS, autoRecipientDict);

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSyncableModified, CCAutoRecipient.class);
    }
}
