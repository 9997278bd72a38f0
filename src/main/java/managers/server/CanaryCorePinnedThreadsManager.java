/*
 * Keeps each account's pinned-thread state in memory, mirrors it to a local key-value store, and
 * reconciles it with a remote container through the Firebase delegate callbacks. Two maps keyed by
 * username hold every known md5 and the mids whose stored flag is true. They are filled from disk
 * at construction, replaced by server data in synchronizeHelperForObjects, and then diffed back to
 * disk by synchronizeDB. Local pin and unpin calls update the thread flag and a tid cache at once,
 * then push each relevant md5's state to Firebase on a serial queue. A per-session flag, locked on
 * itself, stops server syncs from overlapping.
 */
package managers.server;

import async.Executor;
import async.SerialExecutor;

import caches.CanaryCoreThreadCache;

import databases.KeyValueDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import managers.CCFeatureType;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.firebase.CanaryCoreFirebaseDelegate;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.views.CanaryCoreViewManager;

import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import org.apache.commons.lang3.ObjectUtils;

import serializers.LambdaSerializer;

import shared.CCAnalyticsManager;
import shared.CCLog;
import shared.impls.CCAnalyticsManagerImplementation;
import shared.impls.CCMemoryManagerImplementation;

public class CanaryCorePinnedThreadsManager implements CanaryCoreFirebaseDelegate {

    private static final String TAG = "[Pinned]";
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile CanaryCorePinnedThreadsManager mInstance = null;

    public static final String kNotificationPinnedUpdated = "PinnedUpdated";
    /**
     * Entries are keyed "username|md5", and each value is a Boolean that tells whether that md5 is
     * pinned.
     */
    KeyValueDB db;
    /**
     * key: username
     * value: set of md5s that are pinned
     */
    Map<String, Set<String>> pinnedMd5s;
    /**
     * Key is the username; the value holds the mids resolved from pinned md5s, and only those
     * whose state is greater than zero.
     */
    Map<String, Set<String>> pinnedMids;

    SerialExecutor pinnedQueue;
    Double accumDt;

    /**
     * Written at once by each local pin or unpin, and checked by isThreadPinned before the mid
     * sets.
     */
    public Map<Long, Boolean> pinThreadsCache; // tid: isPinned

    /**
     * initializeDBs must run before restoreFromDBMd5s, because the restore enumerates db.
     */
    public CanaryCorePinnedThreadsManager() {
        super();
        initializeDBs();
        this.pinnedQueue = new SerialExecutor("canary.pinned");
        pinnedMd5s = new ConcurrentHashMap<>();
        pinnedMids = new ConcurrentHashMap<>();
        pinThreadsCache = new ConcurrentHashMap<>();

        restoreFromDBMd5s(pinnedMd5s, pinnedMids);

        Executor.executeOnMainThread(() -> {
            CanaryCoreFirebaseManager.kFirebase().registerDelegate(CanaryCorePinnedThreadsManager.this, "pinned");
        });
        // Memory pressure events are passed to db.freeCache with their score.
        CCMemoryManagerImplementation.subscribeToMemoryEvent(CanaryCorePinnedThreadsManager.this::freeCache);
    }

    private static CanaryCorePinnedThreadsManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCorePinnedThreadsManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCorePinnedThreadsManager();
                }
            }
        }
        return mInstance;
    }

    private void initializeDBs() {
        // Values go through native serialization, so the Boolean pin flags are stored as objects.
        db = KeyValueDB.dbWithName("ai.ldb", new LambdaSerializer(o -> LambdaSerializer.serializeNatively(o), bytes -> LambdaSerializer.deserializeNatively(bytes)));
    }

    public static CanaryCorePinnedThreadsManager kPinned() {
        return getInstance();
    }

    /**
     * A state greater than zero means pinned; zero means unpinned.
     */
    private void pinThread(CCThread thread, int state) {
        // Set before the async work so that isThreadPinned gives the new answer while the queue is
        // still pending.
        pinThreadsCache.put(thread.tid, state > 0);
        pinnedQueue.executeAsync(() -> {
            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventTodo);
            Set<String> md5s = pinnedMd5s.get(thread.session);

            if (md5s == null) md5s = new HashSet<>();

            // loop through all mids, and add those that are in our md5 array
            Set<String> md5sToRegister = new HashSet<>();
            // Only mids whose md5 is already known for this account are sent. For example, a
            // thread with three mids, one of which has a known md5, registers that one md5.
            for (String mid : thread.iterableMids()) {
                String md5 = CanaryCoreRelationsManager.kRelations().md5ForHash(mid);
                if (md5 != null && md5s.contains(md5)) {
                    md5sToRegister.add(md5);
                }
            }

            // The first valid header's md5 is added even if it is not yet known, so a thread
            // pinned for the first time still produces a registration.
            CCHeader header = thread.firstValidHeaderOfType();
            if (header != null) {
                String hmd5 = CanaryCoreRelationsManager.kRelations().md5ForHash(header.mid);
                if (hmd5 != null) {
                    md5sToRegister.add(hmd5);
                }
            }


            for (String md5 : md5sToRegister) {
                CanaryCoreFirebaseManager.kFirebase().registerPinnedState((state > 0), md5,  thread.session, null);
            }

            thread.setIsPinned(state > 0);
        });
    }

    /**
     * Splits each key with limit -1, so "alice|abc" gives ["alice","abc"] and a key with no bar is
     * skipped. A null value counts as false. Every md5 lands in the md5 set, but its hash lands in
     * the mid set only when the value is true.
     */
    private void restoreFromDBMd5s(Map fillMd5Array, Map fillMidArray) {
        db.enumerate((key, object) -> {
            boolean val = ObjectUtils.defaultIfNull((Boolean)object, false);
            // cut it up
            String[] payload = key.split("\\|", -1);
            if (payload.length < 2) return;

            String username = payload[0];
            String md5 = payload[1];
            String hash = CanaryCoreRelationsManager.kRelations().hashForMd5(md5);
            // An md5 with no known hash is recorded as an empty string in the mid set.
            if (hash == null) hash = "";

            fillMd5Array.computeIfAbsent(username, name -> {
                return new HashSet<>();
            });

            fillMidArray.computeIfAbsent(username, name -> {
                return new HashSet<>();
            });

            Set md5Set = (Set)fillMd5Array.get(username);
            Set midSet = (Set)fillMidArray.get(username);

            md5Set.add(md5);
            if (val) {
                midSet.add(hash);
            }

        });
    }

    /**
     * Takes a fresh disk snapshot and diffs it against memory for each username in memory. Missing
     * md5s are inserted, entries whose pinned flag differs are rewritten, and disk md5s absent
     * from memory are deleted. Usernames that exist only on disk are left alone.
     */
    private void synchronizeDB() {
        Map dbMd5s = new ConcurrentHashMap();
        Map dbMids = new ConcurrentHashMap();

        restoreFromDBMd5s(dbMd5s, dbMids);
        int total = 0;
        for(String username : pinnedMd5s.keySet()) {
            Set dbMd5List = ObjectUtils.defaultIfNull((Set)dbMd5s.get(username), new HashSet());
            Set cacheMd5List = CCNullSafety.newSet(pinnedMd5s.get(username));

            Set dbMidList = ObjectUtils.defaultIfNull((Set)dbMids.get(username), new HashSet());
            Set cacheMidList = CCNullSafety.newSet(pinnedMids.get(username));

            for (String md5 : (Set<String>)cacheMd5List) {
                // The hash may be null; the contains checks below then compare against a null
                // element.
                String mid = CanaryCoreRelationsManager.kRelations().hashForMd5(md5);
                if (dbMd5List.contains(md5)) {
                    // check pinned status
                    if (dbMidList.contains(mid) != cacheMidList.contains(mid)) {
                        // update is pinned status
                        String key = username + "|" + md5;
                        db.setObject(key, cacheMidList.contains(mid));
                    } else {
                        // An unchanged entry skips the counter, so total counts only real writes.
                        continue;
                    }

                } else {
                    // insert
                    db.setObject(username + "|" + md5, cacheMidList.contains(mid));
                }
                total += 1;
            }

            // Iterate through all entries and delete those not in cache
            for (String md5 : (Set<String>)dbMd5List) {
                // Compared against the copied cache set, so disk entries for md5s that the server
                // no longer lists are removed.
                if (!cacheMd5List.contains(md5)) {
                    db.delObject(username + "|" + md5);
                    total += 1;
                }
            }
        }

        CCLog.d(TAG, "Synced " + total + " changes to disk");

    }

    /**
     * Replaces the session's in-memory state with the server list. An object whose md5 does not
     * resolve to a mid is dropped from both sets. After the put, the sync flag is cleared, state
     * is written to disk, and views and listeners are told.
     */
    private void synchronizeHelperForObjects(ArrayList<CCPinnedObject> objects, CCSession session) {
        Set<String> md5Set = new HashSet<>();
        Set<String> midSet = new HashSet<>();
        for (CCPinnedObject object : objects) {
            String md5Hash = object.md5Hash;
            String newPinMid = CanaryCoreRelationsManager.kRelations().hashForMd5(md5Hash);
            // Server values such as 1.0 mean pinned; 0.0 keeps the md5 known but unpinned.
            double state = object.state;

            if (newPinMid != null) {
                CCThread t = CanaryCoreThreadCache.kThreads().threadForMid(newPinMid);
                if (t != null) t.setIsPinned(state > 0);

                md5Set.add(md5Hash);

                if (state > 0) {
                    midSet.add(newPinMid);
                }
            }
        }

        // loop through original set and make sure it exists before removing it
        Set<String> currentActiveMd5s = CCNullSafety.newSet(pinnedMd5s.get(session.username()));

        // Threads whose md5 vanished from the server list are unpinned in the cache before the
        // maps are replaced.
        for (String md5 : currentActiveMd5s) {
            if (!md5Set.contains(md5)) {
                String hash = CanaryCoreRelationsManager.kRelations().hashForMd5(md5);
                CCThread t = CanaryCoreThreadCache.kThreads().threadForMid(hash);
                if (t != null) t.setIsPinned(false);
            }
        }


        // lastly, we add our current changes to memory.
        pinnedMd5s.put(session.username(), md5Set);
        pinnedMids.put(session.username(), midSet);

        int total = 0;
        // Sums pinned mids across all accounts; the analytics property is only updated when the
        // sum is positive.
        for (Set midList : pinnedMids.values()) {
            total += midList.size();
        }
        if (total > 0) {
            // also fire analytics
            CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyNumPinned, total);
        }

        // Cleared under the same monitor that readers lock, so later container changes for this
        // session are processed again.
        synchronized (session.isSynchronizingPinned) {
            session.isSynchronizingPinned.set(false);
        }

        synchronizeDB();

        CanaryCoreViewManager.kViews().refreshMailSelectionView();
        CanaryCoreNotificationService.kNotifications().postNotification(kNotificationPinnedUpdated, null);
    }



    public void cleanup() {
        db.wipe();
        pinnedMd5s.clear();
        pinnedMids.clear();
    }

    /**
     * Applies stored state without the network. Each known md5 that resolves to a cached thread is
     * set pinned if its hash is in the mid set, and unpinned if not.
     */
    public void fetchFromDb(String username) {
        // for when we're offline
        CCLog.d(TAG, "Network is offline, so fetchFromDb for " + username);
        Set<String> md5List = CCNullSafety.newSet(pinnedMd5s.get(username));
        Set<String> midList = CCNullSafety.newSet(pinnedMids.get(username));

        for (String md5: md5List) {
            String hash = CanaryCoreRelationsManager.kRelations().hashForMd5(md5);
            if (hash != null) {
                CCThread t = CanaryCoreThreadCache.kThreads().threadForMid(hash);
                if (t != null) {
                    t.setIsPinned(midList.contains(hash));
                }
            }
        }
    }

    @Override
    public void firebaseDidLogin() {
        synchronizePinnedInformationWithServer();
    }

    @Override
    public void firebaseDidModifyContainer(String containerId, String key, Map value) {
        // The container key is treated as a username; keys with no matching account are ignored.
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(key);


        if (session == null) { return; }
        synchronized (session.isSynchronizingPinned) {
            // A change that arrives during a running sync is dropped, not queued.
            if (session.isSynchronizingPinned.get()) {
                // return, because we're already synchronizing.
                return;
            }

            if (value != null) {
                // valid, let's process it.
                session.isSynchronizingPinned.set(true);

                ArrayList<CCPinnedObject> objects = new ArrayList<>();
                for (String objectKey : (Set<String>)value.keySet()) {
                    // Each value is turned into a string and parsed, so 1 becomes "1" and then
                    // 1.0; a non-numeric value throws NumberFormatException.
                    objects.add(CCPinnedObject.objectWithSession(key, objectKey, Double.valueOf(String.valueOf(value.get(objectKey)))));
                }

                synchronizeHelperForObjects(objects, session);

            } else {
                // A null value asks the server for the full list; the monitor is re-entrant, and
                // the flag is still false here, so the fetch goes ahead.
                synchronizeServerPinnedThreadsForSession(session);
            }
        }
    }

    public void freeCache(double score) {
        db.freeCache(score);
    }

    // returns true if a thread is marked as pinned.
    public boolean isPinned(CCThread thread) {
        return thread.isPinned();
    }

    /**
     * Returns false for a null thread or session. A tid entry from a local pin or unpin wins;
     * otherwise the thread counts as pinned if any of its mids is in the session's mid set.
     */
    public boolean isThreadPinned(CCThread thread) {
        if (thread == null || thread.session == null) { return false; }

        if (kPinned().pinThreadsCache.containsKey(thread.tid)) {
            return kPinned().pinThreadsCache.get(thread.tid);
        }


        Set<String> midSet = pinnedMidsForSession(thread.session);
        if (midSet == null) { return false; }

        for (String mid : thread.iterableMids()) {
            if (midSet.contains(mid)) { return true; }
        }

        return false;
    }

    /**
     * The thread flag is set right away, ahead of the queued registration.
     */
    public void pinThread(CCThread thread) {
        thread.setIsPinned(true);
        pinThread(thread, 1);
    }

    public void pinThreads(ArrayList<CCThread> threads) {
        for (CCThread thread : threads) {
            thread.setIsPinned(true);
            pinThread(thread, 1);
        }
    }

    public Set<String> pinnedMidsForSession(String session) {
        return pinnedMids.get(session);
    }

    /**
     * Combines pinned mids across enabled accounts, dedups them through a set, and keeps only
     * cached threads that have a root header. The result is sorted by ascending receivedTime,
     * oldest first.
     */
    public ArrayList<CCThread> pinnedThreads() {
        Set<CCThread> set = new HashSet<>();

        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            Set<String> midSet = CCNullSafety.newSet(pinnedMids.get(session.username()));
            for (String mid : midSet) {
                CCThread t = CanaryCoreThreadCache.kThreads().threadForMid(mid);
                if (t != null && t.rootHeader != null) {
                    set.add(t);
                }
            }
        }

        ArrayList<CCThread> threads = new ArrayList<>(set);
        Collections.sort(threads, (thread1, thread2) -> {
            return Long.valueOf(thread1.receivedTime()).compareTo(Long.valueOf(thread2.receivedTime()));
        });

        return threads;
    }

    public void purge() {
        cleanup();
        // The store is reopened after the wipe so that later reads and writes have a database.
        initializeDBs();
    }

    public void synchronizePinnedInformationWithServer() {
        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            synchronizeServerPinnedThreadsForSession(session);
        }
    }

    /**
     * The lock is held only while the fetch is issued; the flag stays true until the callback's
     * helper clears it.
     */
    public void synchronizeServerPinnedThreadsForSession(CCSession session) {
        if (session == null) { return; }

        synchronized (session.isSynchronizingPinned) {
            if (session.isSynchronizingPinned.get()) {
                return;
            }

            // let's do our synchronization.
            session.isSynchronizingPinned.set(true);

            CanaryCoreFirebaseManager.kFirebase().fetchPinnedObjectsForSession(session.username(), objects -> {
                synchronizeHelperForObjects(objects, session);
            });
        }
    }

    /**
     * When the pin feature is locked, this always unpins, even a thread that is not pinned.
     */
    public void toggleThread(CCThread thread) {
        if (thread == null) { return; }

        if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePinEmails)) {
            if (thread.isPinned()) {
                unpinThread(thread);
            } else {
                pinThread(thread);
            }
        } else {
            unpinThread(thread);
        }
    }

    /**
     * The state of zero makes the queued work register unpinned for each relevant md5.
     */
    public void unpinThread(CCThread thread) {
        thread.setIsPinned(false);
        pinThread(thread, 0);
    }

    public void unpinThreads(ArrayList<CCThread> threads) {
        for (CCThread thread : threads) {
            thread.setIsPinned(false);
            pinThread(thread, 0);
        }
    }
}
