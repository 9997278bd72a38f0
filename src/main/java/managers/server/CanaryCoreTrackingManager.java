/*
 * Keeps an in-memory map from message id to read-receipt tracking records, and turns it into
 * history rows, header and thread lists, unseen checks and reader lists.
 * synchronizeServerTrackedSession fetches receipts for one account through
 * CanaryCoreFirestoreManager and marks the username in a shared pending map. The results go to
 * synchronizeHelperForObjects, which keeps the newest 50, rebuilds trackMap entries, sends read
 * notifications for new or changed entries, stores a per-session high-water timestamp and posts
 * trackedUpdated. The observers added in registerDelegates clear the pending mark and start a
 * fresh sync, so registerDelegates must run before receipt notifications arrive. A separate list
 * of URL fragments lets shouldBlockUrl name the tracking service a URL belongs to.
 */
package managers.server;

import async.Executor;

import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreThreadCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFirestoreManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreUtilitiesManager;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCContact;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCSession;
import objects.CCThread;
import objects.CCTrackedObject;

import shared.CCAnalyticsManager;
import shared.CCHandler;
import shared.CCLog;
import shared.CCNotificationsManager;
import shared.CCTime;
import shared.impls.CCAnalyticsManagerImplementation;
import shared.impls.CCUtilityManagerImplementation;

public class CanaryCoreTrackingManager {
    /**
     * Read by getInstance without a lock; volatile makes sure a thread that sees a non-null value
     * also sees the fully built instance.
     */
    private static volatile CanaryCoreTrackingManager mInstance;
    /**
     * Cap on receipt objects applied per sync; after the newest-first sort, anything past this
     * count is ignored.
     */
    static final int maxReadReceipts = 50;
    /**
     * Keyed by username; a present key means a full receipt fetch has already been started for
     * that session, so later syncs read the cache instead. Keys are removed when a fetch fails or
     * a receipts notification arrives.
     */
    protected static ConcurrentHashMap<String, Object> userHashmapForReceiptsUpdate;
    /**
     * Filled in the constructor by initializeBlockingDict; shouldBlockUrl locks on this list while
     * scanning it.
     */
    public ArrayList<CCBlockingStruct> blockers;
    public long lastTrackedTime;
    private Observer observer;
    /**
     * Message id to tracking record; sync callbacks write it while readers iterate copies of its
     * values, and a concurrent map keeps that iteration from failing.
     */
    public Map<String, CCTrackingStruct> trackMap;
    /**
     * Starts at the bundled version; getTrackingMessageHistory adds an update row only while this
     * is greater than the bundled version.
     */
    public int serverVersion;

    CanaryCoreTrackingManager() {
        userHashmapForReceiptsUpdate = new ConcurrentHashMap<>();
        trackMap = new ConcurrentHashMap<>();
        serverVersion = CCUtilityManagerImplementation.bundleVersion;
        initializeBlockingDict();
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each building an instance.
     */
    private static CanaryCoreTrackingManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreTrackingManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreTrackingManager();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreTrackingManager kTrack() {
        return getInstance();
    }

    /**
     * Registered for kNotificationUserHashmapReadReceiptsUpdated; removing the username's pending
     * mark makes the next synchronizeServerTrackedSession for it do a full fetch instead of
     * reading the cache.
     */
    private void onUserHashmapReadReceiptsUpdated(Observable observable, Object object) {
        ConcurrentHashMap<String, Object> userHashmapForReceiptsUpdate = CanaryCoreTrackingManager.userHashmapForReceiptsUpdate;
        String username = (String) object;
        if (CCNullSafety.getMap(userHashmapForReceiptsUpdate, username) != null) {
            CanaryCoreTrackingManager.userHashmapForReceiptsUpdate.remove(username);
        }
    }

    // Sets the analytics property depending on whether any tracked message has been received.
    private void updateAnalytics() {
        // Stops at the first tracked id whose header has a positive receivedTime, recording the
        // event only then; an empty map, or one with no received headers, falls through and sets
        // the property to false.
        for (String mid : trackMap.keySet()) {
            if (CanaryCoreHeaderCache.kHeaders().receivedTime(mid) > 0L) {
                CCAnalyticsManager.kAnalytics()
                        .updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyHasTrackedEmails, true);
                CanaryCoreEventsManager.kEvents()
                        .recordWithoutTracking(CanaryCoreEventsManager.kFeatureEventHasTrackedEmails);
                return;
            }
        }
        CCAnalyticsManager.kAnalytics()
                .updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyHasTrackedEmails, false);
    }

    /**
     * Removes only the observer kept in the observer field, the one added for
     * kNotificationReadReceiptsUpdated in registerDelegates.
     */
    public void dealloc() {
        CanaryCoreNotificationService.kNotifications()
                .removeObserver(CanaryCoreNotificationService.kNotificationReadReceiptsUpdated, observer);
    }

    /**
     * A null username is ignored; otherwise the account is looked up, and a null account is
     * ignored by synchronizeServerTrackedSession.
     */
    public void didReceiveNotification(String username) {
        if (username != null) {
            synchronizeServerTrackedSession(CanaryCoreAccountsManager.kAccounts().accountForUsername(username));
        }
    }

    public void dismissThread(CCThread thread) {
        if (thread != null) {
            ConcurrentHashMap map = new ConcurrentHashMap<>();
            for (String mid : thread.iterableMids()) {
                CCTrackingStruct struct = trackMap.get(mid);
                if (struct != null && struct.session != null && (Set) map.get(struct.session) == null) {
                    HashSet set = new HashSet<>();
                    map.put(struct.session, set);
                }
            }
        }
    }

    /**
     * Returns maps with "contact" and "ts" keys. Each recipient whose kMD5 address hash is a
     * readBy key gets an entry with its own read time and leaves the unread set. If no reader's
     * time equals the record's timeStamp, that newest read is credited to the only unread
     * recipient, or to a placeholder contact when several remain. Example: recipients A, B, C,
     * readBy {hash(A): 100}, timeStamp 200 gives A at 100, then "Someone" at 200.
     */
    public ArrayList getReadByAllUserListForMid(String mid) {
        CCTrackingStruct tracked = kTrack().getTrackerForMid(mid);
        if (tracked == null) {
            return new ArrayList<>();
        }
        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(tracked.mid);
        if (header == null) {
            return new ArrayList<>();
        }
        ArrayList readByList = new ArrayList<>();
        ArrayList allRecipients = header.allRecipients();
        HashSet unreadRecipients = new HashSet<>(allRecipients);
        Map<String, Long> readBy = tracked.readBy;
        boolean readByAllUsers = false;
        if (readBy != null && !tracked.readBy.isEmpty()) {
            // readBy is keyed by the kMD5 hash of an address string, so each recipient is hashed
            // before lookup; recipients without an address string cannot match and are skipped.
            for (InternetAddress address : (ArrayList<InternetAddress>) allRecipients) {
                if (address.getAddress() == null) {
                    continue;
                }
                String addressHash = CCUtilityManagerImplementation.kMD5(address.getAddress());
                if (!tracked.readBy.containsKey(addressHash)) {
                    continue;
                }
                CCContact contact = CanaryCoreContactManager.kContacts().contactForMailbox(address.getAddress());
                Long epoch = CCNullSafety.getMap(tracked.readBy, addressHash, Long.valueOf(-1L));
                HashMap entry = new HashMap<>();
                entry.put("contact", contact);
                entry.put("ts", epoch);
                readByList.add(entry);
                unreadRecipients.remove(address);
                // A reader whose time equals the record's timeStamp accounts for the newest read,
                // so no extra entry is added below.
                if (epoch.longValue() == tracked.timeStamp) {
                    readByAllUsers = true;
                }
            }
        }
        if (!readByAllUsers && tracked.timeStamp > 0L) {
            // With exactly one unread recipient the newest read must be theirs; if that recipient
            // has no address string, nothing is added and the list is returned as built so far.
            if (unreadRecipients.size() == 1) {
                InternetAddress address = (InternetAddress) unreadRecipients.iterator().next();
                if (address.getAddress() != null) {
                    CCContact contact = CanaryCoreContactManager.kContacts().contactForMailbox(address.getAddress());
                    HashMap entry = new HashMap<>();
                    entry.put("contact", contact);
                    entry.put("ts", tracked.timeStamp);
                    readByList.add(entry);
                    return readByList;
                }
            } else if (unreadRecipients.size() > 1) {
                CCContact contact = new CCContact("Someone", "");
                HashMap entry = new HashMap<>();
                entry.put("contact", contact);
                entry.put("ts", tracked.timeStamp);
                readByList.add(entry);
            }
        }
        return readByList;
    }

    /**
     * Follows the same matching and crediting rules as getReadByAllUserListForMid but returns bare
     * contacts without times, looks the header up by the given mid, and also scans an empty readBy
     * map (which matches nobody).
     */
    public ArrayList getReadByUserListForMid(String mid) {
        CCTrackingStruct tracked = kTrack().getTrackerForMid(mid);
        if (tracked == null) {
            return new ArrayList<>();
        }
        CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
        if (header == null) {
            return new ArrayList<>();
        }
        ArrayList allRecipients = header.allRecipients();
        HashSet unreadRecipients = new HashSet<>(allRecipients);
        ArrayList readByList = new ArrayList<>();
        Map<String, Long> readBy = tracked.readBy;
        boolean readByAllUsers = false;
        if (readBy != null) {
            for (InternetAddress address : (ArrayList<InternetAddress>) allRecipients) {
                if (address.getAddress() == null) {
                    continue;
                }
                String addressHash = CCUtilityManagerImplementation.kMD5(address.getAddress());
                if (tracked.readBy.containsKey(addressHash)) {
                    readByList.add(CanaryCoreContactManager.kContacts().contactForMailbox(address.getAddress()));
                    unreadRecipients.remove(address);
                    if (tracked.readBy.get(addressHash).longValue() == tracked.timeStamp) {
                        readByAllUsers = true;
                    }
                }
            }
        }
        if (!readByAllUsers && tracked.timeStamp > 0L) {
            if (unreadRecipients.size() == 1) {
                InternetAddress address = (InternetAddress) unreadRecipients.iterator().next();
                if (address.getAddress() != null) {
                    readByList.add(CanaryCoreContactManager.kContacts().contactForMailbox(address.getAddress()));
                    return readByList;
                }
            } else if (unreadRecipients.size() > 1) {
                readByList.add(new CCContact("Someone", ""));
            }
        }
        return readByList;
    }

    /**
     * Returns null for a null or empty id, so callers can test the result instead of catching a
     * failed lookup.
     */
    public CCTrackingStruct getTrackerForMid(String mid) {
        if (!CCNullSafety.nullOrEmpty(mid)) {
            Map<String, CCTrackingStruct> trackMap = this.trackMap;
            if (trackMap != null) {
                return trackMap.get(mid);
            }
        }
        return null;
    }

    /**
     * Builds history rows: records never read (timeStamp 0 or less) are dropped, and records whose
     * header is missing from the header cache are left out, including the update row unless
     * headerForMid returns a header for its id. The result is sorted newest first.
     */
    public ArrayList<CCTrackingStruct> getTrackingMessageHistory() {
        CCLog.d("[tracked]", "getTrackingMessageHistory " + trackMap.size());
        ArrayList trackedMessages = new ArrayList<>(trackMap.values());
        for (Iterator iterator = CCNullSafety.modifiableList(trackedMessages).iterator(); iterator.hasNext();) {
            CCTrackingStruct tracked = (CCTrackingStruct) iterator.next();
            if (tracked.timeStamp <= 0L) {
                trackedMessages.remove(tracked);
            }
        }
        CCLog.d("[tracked]", "getTrackingMessageHistory after remove " + trackedMessages.size());
        CanaryCoreUtilitiesManager.kUtils();
        // Adds an entry announcing a newer app version
        if (this.serverVersion > CCUtilityManagerImplementation.bundleVersion) {
            CCTrackingStruct updateStruct = new CCTrackingStruct();
            updateStruct.timeStamp = System.currentTimeMillis();
            updateStruct.mid = "CanaryUpdate:" + (long) this.serverVersion;
            trackedMessages.add(updateStruct);
            CCLog.d("[tracked]", "getTrackingMessageHistory after add " + trackedMessages.size());
        }
        ArrayList modelMapped = new ArrayList<>();
        for (CCTrackingStruct tracked : (ArrayList<CCTrackingStruct>) trackedMessages) {
            if (CanaryCoreHeaderCache.kHeaders().headerForMid(tracked.mid) != null) {
                if (tracked.readBy != null && tracked.readBy.size() > 0) {
                    // One entry per reader
                    for (String reader : tracked.readBy.keySet()) {
                        modelMapped.add(new CCTrackingStruct(tracked.mid, tracked.tid,
                                tracked.readBy.get(reader).longValue(), tracked.session, reader, tracked.readBy));
                    }
                    if (!tracked.readBy.containsValue(tracked.timeStamp)) {
                        modelMapped.add(tracked);
                    }
                    continue;
                }
                modelMapped.add(tracked);
            }
        }
        modelMapped.sort((Comparator<CCTrackingStruct>) (first, second) -> Long.compare(second.timeStamp,
                first.timeStamp));
        // The badge count is refreshed only when there is at least one row to show.
        if (!modelMapped.isEmpty()) {
            updateNotificationCount();
        }
        CCLog.d("[tracked]", "getTrackingMessageHistory after sort " + modelMapped.size());
        return modelMapped;
    }

    /**
     * Always false while the app is in the background; otherwise true as soon as any record's
     * timeStamp is later than the stored seen time from lastTrackedTime.
     */
    public boolean hasUnseen() {
        if (CanaryCoreUtilitiesManager.kUtils().isBackground()) {
            return false;
        }
        long lastTrackedTime = lastTrackedTime();
        for (Iterator iterator = new ArrayList<>(trackMap.values()).iterator(); iterator.hasNext();) {
            CCTrackingStruct tracked = (CCTrackingStruct) iterator.next();
            if (tracked.timeStamp > lastTrackedTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry pairs a display name, a URL fragment to match and a site address. shouldBlockUrl
     * returns the first match, so list order decides which entry wins when fragments overlap;
     * several names appear more than once with different fragments.
     */
    public void initializeBlockingDict() {
        (blockers = new ArrayList<>())
                .add(CCBlockingStruct.blockerFor("Sidekick", "t.signaux", "http://getsidekick.com"));
        blockers.add(CCBlockingStruct.blockerFor("Sidekick", "t.senal", "http://getsidekick.com"));
        blockers.add(CCBlockingStruct.blockerFor("Sidekick", "t.sidekickopen", "http://getsidekick.com"));
        blockers.add(CCBlockingStruct.blockerFor("Sidekick", "t.sigopn", "http://getsidekick.com"));
        blockers.add(CCBlockingStruct.blockerFor("Banana Tag", "bl-1.com", "http://bananatag.com"));
        blockers.add(CCBlockingStruct.blockerFor("Boomerang", "mailstat.us/tr", "http://boomeranggmail.com"));
        blockers.add(CCBlockingStruct.blockerFor("Cirrus Inisght", "tracking.cirrusinsight.com",
                "http://cirrusinsight.com"));
        blockers.add(CCBlockingStruct.blockerFor("Yesware", "app.yesware.com", "http://yesware.com"));
        blockers.add(CCBlockingStruct.blockerFor("Yesware", "t.yesware.com", "http://yesware.com"));
        blockers.add(CCBlockingStruct.blockerFor("Streak", "mailfoogae.appspot.com", "http://streak.com"));
        blockers.add(CCBlockingStruct.blockerFor("LaunchBit", "launchbit.com/taz-pixel", "http://launchbit.com"));
        blockers.add(CCBlockingStruct.blockerFor("MailChimp", "list-manage.com/track", "http://mailchimp.com"));
        blockers.add(CCBlockingStruct.blockerFor("MailChimp", "/track/open.php?u=", "http://mailchimp.com"));
        blockers.add(CCBlockingStruct.blockerFor("Postmark", "cmail1.com/t", "http://postmarkapp.com"));
        blockers.add(CCBlockingStruct.blockerFor("Postmark", "pstmrk.it/open", "http://postmarkapp.com"));
        blockers.add(CCBlockingStruct.blockerFor("iContact", "click.icptrack.com/icp/", "http://icontact.com"));
        blockers.add(CCBlockingStruct.blockerFor("Infusionsoft", "infusionsoft.com/app/emailOpened",
                "http://infusionsoft.com"));
        blockers.add(CCBlockingStruct.blockerFor("Intercom", "via.intercom.io/o", "http://intercom.io"));
        blockers.add(CCBlockingStruct.blockerFor("Mandrill", "mandrillapp.com/track", "http://mandrillapp.com"));
        blockers.add(CCBlockingStruct.blockerFor("Hubspot", "t.hsms06.com", "http://hubspot.com"));
        blockers.add(CCBlockingStruct.blockerFor("RelateIQ", "app.relateiq.com/t.png", "http://relateiq.com"));
        blockers.add(CCBlockingStruct.blockerFor("RJ Metrics", "go.rjmetrics.com", "http://rjmetrics.com"));
        blockers.add(CCBlockingStruct.blockerFor("Mixpanel", "api.mixpanel.com/track", "http://mixpanel.com"));
        blockers.add(CCBlockingStruct.blockerFor("Front App", "web.frontapp.com/api", "http://frontapp.com"));
        blockers.add(CCBlockingStruct.blockerFor("Mailtrack.io", "mailtrack.io/trace", "http://mailtrack.io"));
        blockers.add(CCBlockingStruct.blockerFor("ToutApp", "go.toutapp.com", "http://toutapp.com"));
        blockers.add(CCBlockingStruct.blockerFor("Outreach", "app.outreach.io", "http://outreach.io"));
        blockers.add(CCBlockingStruct.blockerFor("SendGrid", "/wf/open?upn=", "http://sendgrid.com"));
        blockers.add(CCBlockingStruct.blockerFor("Drip", "dripemail2", "http://getdrip.com"));
        blockers.add(CCBlockingStruct.blockerFor("TinyLetter", "tinyletterapp.com", "http://tinyletterapp.com"));
        blockers.add(CCBlockingStruct.blockerFor("MixMax", "email.mixmax.com", "http://mixmax.com"));
        blockers.add(CCBlockingStruct.blockerFor("Litmus", "emltrk.com", "http://litmus.com/"));
        blockers.add(CCBlockingStruct.blockerFor("ContactMonkey", "contactmonkey.com/api/v1/tracker",
                "http://contactmonkey.com"));
        blockers.add(CCBlockingStruct.blockerFor("Polymail", "welovepg.polymail.io/v2/", "http://polymail.io"));
        blockers.add(CCBlockingStruct.blockerFor("Polymail", "share.polymail.io", "http://polymail.io"));
    }

    /**
     * Unlike getTrackerForMid there is no null check here, and ConcurrentHashMap.get throws
     * NullPointerException for a null key.
     */
    public boolean isTrackingMid(String mid) {
        return trackMap.get(mid) != null;
    }

    /**
     * Returns the seen time stored under KEY_PREFS_TRACKED_SEEN, which hasUnseen,
     * updateLastTracked and updateNotificationCount compare record times against.
     */
    public long lastTrackedTime() {
        long lastTrackedTime = CanaryCorePreferencesManager.kPreferences()
                .longForKey(CanaryCorePreferencesManager.KEY_PREFS_TRACKED_SEEN);
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {}
        return lastTrackedTime;
    }

    public void registerDelegates() {
        // Clearing the pending mark before syncing makes synchronizeServerTrackedSession start a
        // full fetch instead of reading the cached receipts.
        observer = (observable, object) -> {
            ConcurrentHashMap<String, Object> userHashmapForReceiptsUpdate = CanaryCoreTrackingManager.userHashmapForReceiptsUpdate;
            String username = (String) object;
            if (CCNullSafety.getMap(userHashmapForReceiptsUpdate, username) != null) {
                CanaryCoreTrackingManager.userHashmapForReceiptsUpdate.remove(username);
            }
            didReceiveNotification(username);
        };
        CanaryCoreNotificationService.kNotifications()
                .addObserver(CanaryCoreNotificationService.kNotificationReadReceiptsUpdated, observer);
        CanaryCoreNotificationService.kNotifications()
                .addObserver(CanaryCoreNotificationService.kNotificationUserHashmapReadReceiptsUpdated,
                this::onUserHashmapReadReceiptsUpdated);
    }

    /**
     * Writes the preference only when the new value differs from the lastTrackedTime field, not
     * from the stored preference; the field itself is not changed here.
     */
    public void setLastTrackedTime(long newLastTrackedTime) {
        if (lastTrackedTime != newLastTrackedTime) {
            CanaryCorePreferencesManager.kPreferences()
                    .setLong(CanaryCorePreferencesManager.KEY_PREFS_TRACKED_SEEN, newLastTrackedTime);
            for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {}
        }
    }

    /**
     * Returns the first blocker whose matchesURL accepts the URL's string form, or null for an
     * empty string or no match. A null URL throws on toString.
     */
    public CCBlockingStruct shouldBlockUrl(URL url) {
        synchronized (blockers) {
            String urlString = url.toString();
            if (urlString.isEmpty()) {
                return null;
            }
            for (CCBlockingStruct blocker : blockers) {
                if (blocker.matchesURL(urlString)) {
                    return blocker;
                }
            }
            return null;
        }
    }

    /**
     * Reads the user's message-tracking preference from KEY_PREFS_TRACK_MESSAGE.
     */
    public boolean shouldTrackMessage() {
        return CanaryCorePreferencesManager.kPreferences()
                .boolForKey(CanaryCorePreferencesManager.KEY_PREFS_TRACK_MESSAGE);
    }

    public void syncedPrefsDidChange() {
        updateNotificationCount();
    }

    /**
     * Sorts the caller's list in place, so the caller sees the new order even when session is null
     * and nothing else happens. notificationsTimeStamp collects the latest time seen in this batch
     * and is stored per session at the end.
     */
    public void synchronizeHelperForObjects(ArrayList objects, CCSession session) {
        // Newest first
        objects.sort((first, second) -> {
            CCTrackedObject firstObject = (CCTrackedObject) first;
            return Double.compare(((CCTrackedObject) second).ts, firstObject.ts);
        });
        // Below the cap this is a copy; above it, a view of the newest 50. Example: 70 objects
        // means the 20 oldest are never applied.
        List maxedObjects = new ArrayList<>(objects);
        CCLog.d("[tracked]", "objects " + objects.size() + " maxReadReceipts " + maxReadReceipts);
        if (objects.size() > maxReadReceipts) {
            maxedObjects = objects.subList(0, maxReadReceipts);
        }
        if (session == null) {
            CCLog.d("[tracked]", "synchronizeHelperForObjects session is null");
            return;
        }
        String msgTrackNotifKey = CanaryCorePreferencesManager.SESS_KEY(
                CanaryCorePreferencesManager.KEY_PREFS_TRACKED_NOTIF, session.username());
        CCLog.d("[tracked]", "trackMap before " + trackMap.size());
        long notificationsTimeStamp = 0L;
        for (Object item : maxedObjects) {
            CCTrackedObject object = (CCTrackedObject) item;
            // The receipt names its message by hash; when no local message matches, nothing is
            // stored, but its time still raises notificationsTimeStamp.
            String mid = CanaryCoreRelationsManager.kRelations().hashForMd5(object.md5Hash);
            if (mid == null) {
                if (object.md5Hash.contains("Test")) {
                    long lastNotifiedTs = Long.max(
                            CanaryCorePreferencesManager.kPreferences().longForKey(msgTrackNotifKey),
                            notificationsTimeStamp);
                    if (object.ts > lastNotifiedTs) {
                        CCNotificationsManager.kNotifier().sendReadNotificationForMid(mid);
                        notificationsTimeStamp = Long.max(notificationsTimeStamp,
                                Double.valueOf(object.ts).longValue());
                        continue;
                    }
                }
                notificationsTimeStamp = Long.max(notificationsTimeStamp, Double.valueOf(object.ts).longValue());
                continue;
            }
            CCTrackingStruct trackingStruct = new CCTrackingStruct();
            trackingStruct.mid = mid;
            trackingStruct.readBy = object.readBy;
            // The thread id is stored as text, and the fractional ts is truncated to a long.
            trackingStruct.tid = Long.toString(CanaryCoreThreadCache.getCache().threadTidForMid(mid));
            trackingStruct.timeStamp = Double.valueOf(object.ts).longValue();
            trackingStruct.session = session.username();
            notificationsTimeStamp = Long.max(notificationsTimeStamp, Double.valueOf(object.ts).longValue());
            // A message absent from trackMap counts as unseen and gets a read notification below
            // if it has been read; a known message whose new receipt has no readers stays seen
            // even if its time changed.
            boolean isSeen = trackMap.get(mid) != null;
            if (isSeen && trackingStruct.readBy != null && trackingStruct.readBy.size() != 0) {
                // A change in the number of readers makes the message unseen again
                if (trackMap.get(mid).readBy == null
                        || trackingStruct.readBy.size() != trackMap.get(mid).readBy.size()) {
                    isSeen = false;
                }
                // Raises the batch time to the latest reader time so later reads count against the
                // stored value.
                notificationsTimeStamp = Long.max(notificationsTimeStamp,
                        Double.valueOf(Collections.max(trackingStruct.readBy.values()).longValue()).longValue());
            }
            // The new record replaces the old one wholesale, including its readBy map.
            trackMap.put(mid, trackingStruct);
            if (!isSeen && trackingStruct.timeStamp > 0L) {
                CCNotificationsManager.kNotifier().sendReadNotificationForMid(mid);
            }
        }
        CCLog.d("[tracked]", "trackMap after " + trackMap.size());
        // Analytics are recomputed only when this batch carries a time newer than the one already
        // stored for the session.
        if (CanaryCorePreferencesManager.kPreferences().longForKey(msgTrackNotifKey) < notificationsTimeStamp) {
            updateAnalytics();
        }
        if (CanaryCorePreferencesManager.kPreferences().longForKey(msgTrackNotifKey) != null) {
            notificationsTimeStamp = Long.max(
                    CanaryCorePreferencesManager.kPreferences().longForKey(msgTrackNotifKey), notificationsTimeStamp);
        }
        // Don't store a time in the future
        if (notificationsTimeStamp > CCTime.kSystemTime()) {
            CCLog.d("[Receipt]", "receipt corrupt with time:" + notificationsTimeStamp);
            notificationsTimeStamp = (long) CCTime.kSystemTime();
        }
        // Stored under the per-session key built with SESS_KEY, so each account keeps its own
        // high-water mark.
        CanaryCorePreferencesManager.kPreferences().setLong(msgTrackNotifKey, notificationsTimeStamp);
        session.isSynchronizingSnoozed = false;
        if (CanaryCoreUtilitiesManager.kUtils().isBackground()) {
            updateNotificationCount();
        }
        // Forces a refresh
        CanaryCoreActiveManager manager = CanaryCoreActiveManager.kCore();
        manager.refreshModseq = manager.refreshModseq.intValue() + 1;
        CanaryCoreNotificationService.kNotifications()
                .postNotification(CanaryCoreNotificationService.trackedUpdated, null);
    }

    /**
     * A null session is ignored. With a pending mark, cached receipts are applied only when they
     * are non-empty and error-free; otherwise the failure is just logged. Without a mark, a full
     * fetch runs and the mark is kept on success, so later calls use the cache until a
     * notification clears it.
     */
    public void synchronizeServerTrackedSession(CCSession session) {
        if (session != null) {
            if (CCNullSafety.getMap(userHashmapForReceiptsUpdate, session.username()) != null) {
                // An update is already pending, so the cached receipts are used
                CCLog.d("[tracked]", "userMapForReceiptsUpdate " + session.username());
                CanaryCoreFirestoreManager.kFirestore()
                        .getReadReceiptsCacheForSession(session.username(), (results, error) -> {
                    if (error == null && results != null && results.size() > 0) {
                        CCLog.d("[tracked]", "getReadReceiptsCacheForSession " + session.username() + " succeeded");
                        synchronizeHelperForObjects(results, session);
                        return;
                    }
                    CCLog.d("[tracked]", "getReadReceiptsCacheForSession " + session.username() + " failed");
                });
                return;
            }
            // The mark is set before the request, so calls made while the fetch is in flight take
            // the cache path instead of fetching again.
            userHashmapForReceiptsUpdate.put(session.username(), "updated");
            CanaryCoreFirestoreManager.kFirestore().getReadReceiptsForSession(session.username(), (results, error) -> {
                if (error == null) {
                    synchronizeHelperForObjects(results, session);
                    CCLog.d("[tracked]", "getReadReceiptsForSession " + session.username() + " succeeded");
                    return;
                }
                CCLog.d("[tracked]", "getReadReceiptsForSession " + session.username() + " failed:" + error);
                // On failure the mark is dropped so the next call tries a full fetch again.
                if (CCNullSafety.getMap(userHashmapForReceiptsUpdate, session.username()) != null) {
                    userHashmapForReceiptsUpdate.remove(session.username());
                }
            });
        }
    }

    /**
     * Starts one fetch per enabled account; results arrive in callbacks, so this returns before
     * any record changes.
     */
    public void synchronizeTrackingInformationWithServer() {
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            synchronizeServerTrackedSession(session);
        }
    }

    /**
     * Unread records are dropped; the rest are ordered by the later of their newest reader time
     * and their timeStamp. Example: A with timeStamp 100 and a reader at 300 sorts before B with
     * timeStamp 200 and no readers. Records without a cached header are skipped.
     */
    public ArrayList trackedHeaders() {
        ArrayList trackedMessages = new ArrayList<>(trackMap.values());
        trackedMessages.removeIf((Predicate<CCTrackingStruct>) tracked -> tracked.timeStamp <= 0L);
        ArrayList sortedMessages = new ArrayList<>(trackedMessages);
        // Latest of read time and tracking time first
        sortedMessages.sort((Comparator<CCTrackingStruct>) (first, second) -> {
            long firstMax = Math.max(first.readBy != null && !first.readBy.isEmpty()
                    ? Collections.max(first.readBy.values()).longValue() : 0L, first.timeStamp);
            return Long.compare(Math.max(second.readBy != null && !second.readBy.isEmpty()
                    ? Collections.max(second.readBy.values()).longValue() : 0L, second.timeStamp), firstMax);
        });
        ArrayList headers = new ArrayList<>();
        for (CCTrackingStruct tracked : (ArrayList<CCTrackingStruct>) sortedMessages) {
            CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(tracked.mid);
            if (header != null) {
                headers.add(header);
            }
        }
        return headers;
    }

    /**
     * Orders by timeStamp only, newest first; nothing here removes duplicates, so a thread holding
     * several tracked messages can appear once per message.
     */
    public ArrayList trackedThreads() {
        ArrayList trackedMessages = new ArrayList<>(trackMap.values());
        trackedMessages.removeIf((Predicate<CCTrackingStruct>) tracked -> tracked.timeStamp <= 0L);
        ArrayList sortedMessages = new ArrayList<>(trackedMessages);
        sortedMessages.sort((Comparator<CCTrackingStruct>) (first, second) -> Long.compare(second.timeStamp,
                first.timeStamp));
        ArrayList threads = new ArrayList<>();
        for (CCTrackingStruct tracked : (ArrayList<CCTrackingStruct>) sortedMessages) {
            CCThread thread = CanaryCoreThreadCache.kThreads().threadForMid(tracked.mid);
            if (thread != null) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Returns the record's timeStamp, or 0 for an untracked id.
     */
    public long trackingCountForMid(String mid) {
        CCTrackingStruct tracked = trackMap.get(mid);
        return tracked != null ? tracked.timeStamp : 0L;
    }

    /**
     * Raises the seen time to the newest record time. Example: stored 500 and records at 300 and
     * 800 store 800. The same value is also written under the global KEY_PREFS_TRACKED_NOTIF key,
     * not a per-session key.
     */
    public void updateLastTracked() {
        long lastTrackedTime = lastTrackedTime();
        for (Iterator iterator = new ArrayList<>(trackMap.values()).iterator(); iterator.hasNext();) {
            CCTrackingStruct tracked = (CCTrackingStruct) iterator.next();
            lastTrackedTime = Long.max(tracked.timeStamp, lastTrackedTime);
        }
        setLastTrackedTime(lastTrackedTime);
        CanaryCorePreferencesManager.kPreferences()
                .setLong(CanaryCorePreferencesManager.KEY_PREFS_TRACKED_NOTIF, lastTrackedTime);
    }

    public void updateNotificationCount() {
        // Calls from other threads are re-posted to the main thread, except on Windows; the
        // re-posted call then returns at once if the app is in the background.
        if (!CCHandler.isOnMainThread() && CanaryCorePreferencesManager.platformType != CCPlatformType.WINDOWS) {
            Executor.executeOnMainThread(this::updateNotificationCount);
            return;
        }
        if (CanaryCoreUtilitiesManager.kUtils().isBackground()) {
            return;
        }
        long lastTrackedTime = lastTrackedTime();
        Iterator iterator = new ArrayList<>(trackMap.values()).iterator();
        while (iterator.hasNext() && ((CCTrackingStruct) iterator.next()).timeStamp <= lastTrackedTime) {}
        CanaryCoreUtilitiesManager.kUtils();
        int bundleVersion = CCUtilityManagerImplementation.bundleVersion;
    }
}
