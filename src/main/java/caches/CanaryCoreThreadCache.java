/*
 * Keeps conversation threads in two key-value stores: threads serialized under their decimal tid,
 * and a map from each message id (or hashed reference) to the tid that owns it. ensureThreadFor is
 * the main path. It finds or creates a thread for a message, merges it with threads that share its
 * hashed references, then updates folders, outlines, snooze and the active thread. updateThread
 * writes the result to the store and the realm. A single instance is shared through
 * getCache/kThreads, and new tids come from a persistent counter that cleanup resets.
 */
package caches;

import classes.CounterName;
import classes.PersistentCounter;

import databases.KeyValueDB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.InternetAddress;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreCopilotManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreTextIndexer;
import managers.blocks.CCRealmThreadDelegate;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreSnoozeManager;

import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCKey;
import objects.CCMessage;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import serializers.LambdaSerializer;

import shared.CCHandler;
import shared.CCLog;
import shared.CCRealm;
import shared.impls.CCMemoryManagerImplementation;

public class CanaryCoreThreadCache
    implements CCRealmThreadDelegate
{
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile CanaryCoreThreadCache mInstance;
    /**
     * Thread store keyed by Long.toString(tid); values go through an FST map built from
     * serializableDict and are rebuilt with the CCThread(map) constructor.
     */
    public KeyValueDB dbQueue;
    /**
     * Message id to tid, stored as a decimal string that threadTidForMid parses.
     */
    public KeyValueDB midsToTidsMap;
    /**
     * OR-ed from both stores in initializeDBs, so one corrupted store is enough to set it; only
     * cleanup clears it.
     */
    public boolean isCorrupted;
    /**
     * Source of new tids, popped in createNewThreadWithSession and reset by cleanup.
     */
    public PersistentCounter counter;
    /**
     * Cached copy of the threading preference, refreshed on every threadingEnabled call.
     */
    public static boolean shouldThread;

    private CanaryCoreThreadCache()
    {
        shouldThread = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_THREADING);
        initializeDBs();
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    public static CanaryCoreThreadCache getCache()
    {
        return getInstance();
    }

    /**
     * The second null check inside the lock stops two callers that both saw null from each
     * building an instance.
     */
    private static CanaryCoreThreadCache getInstance()
    {
        if (mInstance == null)
        {
            synchronized (CanaryCoreThreadCache.class)
            {
                if (mInstance == null)
                {
                    mInstance = new CanaryCoreThreadCache();
                }
            }
        }
        return mInstance;
    }

    /**
     * Runs from the constructor and again from purge, rebinding the fields to freshly opened
     * stores. Registering as the realm's thread delegate is posted to CCHandler, so it happens
     * after this method returns.
     */
    private void initializeDBs()
    {
        counter = new PersistentCounter(CounterName.tids.toString());

        dbQueue = KeyValueDB.dbWithName("conversations", new LambdaSerializer(
            input -> LambdaSerializer.serializeFSTMap(((CCThread) input).serializableDict()),
            input ->
            {
                ConcurrentHashMap map = LambdaSerializer.deserializeFSTMap(input);
                return new CCThread(map);
            }
        ));

        midsToTidsMap = KeyValueDB.dbWithName("tidtomid");

        isCorrupted |= dbQueue.isCorrupted;
        isCorrupted |= midsToTidsMap.isCorrupted;

        final CanaryCoreThreadCache self = this;
        CCHandler.post(() ->
        {
            CCRealm.kRealm().threadDelegate = self;
        });
    }

    public static synchronized CanaryCoreThreadCache kThreads()
    {
        return CanaryCoreThreadCache.getInstance();
    }

    /**
     * Rereads the preference each time, so a change takes effect on the next ensureThreadFor
     * without a restart.
     */
    public static boolean threadingEnabled()
    {
        shouldThread = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_THREADING);
        return shouldThread;
    }

    /**
     * Wipes contents but keeps the same store objects; purge reopens them afterwards.
     */
    public void cleanup()
    {
        isCorrupted = false;
        dbQueue.wipe();
        midsToTidsMap.wipe();
        counter.reset();
    }

    /**
     * The thread exists only in memory until persistThread is called. Its tid is consumed even if
     * the thread is later merged away and deleted.
     */
    public synchronized CCThread createNewThreadWithSession(String session)
    {
        long newTID = counter.pop();
        return new CCThread(newTID, session);
    }

    public void deleteThread(CCThread thread)
    {
        deleteThread(thread, true);
    }

    /**
     * A mid mapping is removed only if it still points at this tid. When new thread 7 is merged
     * into thread 3, its mids are first relogged to 3, so deleting 7 sees 3 != 7 and keeps them.
     * informRealm is false when the realm already dropped the thread or never saw it.
     */
    public synchronized void deleteThread(CCThread thread, boolean informRealm)
    {
        final String key = Long.toString(thread.tid);
        dbQueue.delObject(key);
        if (informRealm)
        {
            CCRealm.kRealm().deleteThread(thread);
        }
        for (String mid : thread.mids)
        {
            long old_tid = threadTidForMid(mid);
            if(old_tid == thread.tid)
            {
                midsToTidsMap.delObject(mid);
            }
        }
        thread.cleanup();
    }

    public void deleteThreadForMid(String mid)
    {
        deleteThread(threadForMid(mid));
    }

    /**
     * ensureCategory reports a change with true, and only then is the mid's modseq bumped; the
     * thread is persisted either way.
     */
    public void ensureThreadCategory(int category, String mid)
    {
        if (mid != null)
        {
            CCThread thread = threadForMid(mid);
            if (thread != null)
            {
                if(thread.ensureCategory(category))
                {
                    CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
                }
                persistThread(thread);
            }
        }
    }

    /**
     * Returns the thread already mapped to mid. Otherwise builds a new thread and links it,
     * through hashed references, In-Reply-To hashes, a hash of tid plus session and a link-thread
     * hash, to existing threads. A tid of -1 skips the tid hash. splitRefuted gates the case where
     * exactly one existing thread matches.
     */
    public CCThread ensureThreadFor(String mid, String session, long tid, boolean splitRefuted)
    {
        CCThread foundThread = threadForMid(mid);
        if (foundThread != null)
        {
            foundThread.ensureRootHeader();
            if(foundThread.rootHeader == null)
            {
                CCLog.w("Ensureing Root header in ThreadCache for Mid","Missing RootHeader");
            }
            return foundThread;
        }

        if (mid == null)
        {
            return null;
        }

        ArrayList<CCThread> removedThreads = new ArrayList<>();
        ArrayList<CCThread> newThreads = new ArrayList<>();

        CCMessage message = CanaryCoreEMLCache.kEML().messageForMid(mid);
        // A set, so a reference reached by several routes is looked up once.
        Set<String> hashed_mids = new HashSet<>();

        if(message != null && message.hashedReferences() != null)
        {
            hashed_mids.addAll(message.hashedReferences());
        }

        if(tid != -1)
        {
            //Link With Thread so they are grouped
            String key = "" + tid + "_" + session;
            // For example, tid 42 gives the key "42_" plus the session; messages with the same
            // server tid and session hash to the same id and so group together.
            String tid_mid = CanaryCoreRelationsManager.kRelations().hashForMid(key);
            hashed_mids.add(tid_mid);
        }

        if(message != null && message.inReplyTo().size() > 0)
        {
            hashed_mids.addAll(message.hashedInReplyTo());
        }

        // Keeps the message's own id from being treated as one of its references.
        hashed_mids.remove(mid);

        CCThread new_thread = createNewThreadWithSession(session);
        new_thread.setRootMid(mid);

        new_thread.addMidToThread(mid);
        logThreadMid(mid, new_thread.tid);

        // The link id plus session is hashed. If a thread already owns that hash it joins the
        // references to merge with; otherwise the new thread claims it, so later messages with the
        // same link id find this thread.
        if(message != null && message.linkThreadId() != null && message.linkThreadId().length() > 0)
        {
            String lue_tid = "LinksThread_" + message.linkThreadId() + message.session;
            String hid = CanaryCoreRelationsManager.MID_HASH(lue_tid);

            if(threadForMid(hid) != null)
            {
                hashed_mids.add(hid);
            }
            else
            {
                //Add lue tid to new Thread
                new_thread.addMidToThread(hid);
                logThreadMid(hid, new_thread.tid);
            }
        }

        boolean isActiveThread = false;
        boolean shouldWake = false;
        // With threading off or no references, the new thread stays standalone.
        if (hashed_mids.size() > 0 && threadingEnabled())
        {
            Set<Long> tids = threadIdsForMids(new ArrayList<>(hashed_mids));
            // One match with splitRefuted: the new thread is folded into the existing one, which
            // keeps its tid. The new thread is deleted without informing the realm because it was
            // never saved there. needsUpdate forces updateThread to rewrite the store entry.
            if (tids.size() == 1 && splitRefuted)
            {
                Long tid_to_merge = tids.iterator().next();

                CCThread thread_to_merge = threadForTid(tid_to_merge);
                if (thread_to_merge != null)
                {
                    mergeThreadsWithBaseThread(thread_to_merge, new_thread);
                    //We Delete this Thread so that we can update the thread_to_merge
                    deleteThread(new_thread, false);
                    thread_to_merge.needsUpdate = true;

                    /**
                     * Check For Validity and Auto-Resolve
                     */
                    thread_to_merge.validate();

                    new_thread = thread_to_merge;

                    isActiveThread = CanaryCoreActiveManager.kCore().isThreadActive(new_thread);

                    //Clear Summary as we Added Stuff to Thread
                    new_thread.clearSnapshots();
                }
            }
            else if (tids.isEmpty() == false)
            {
                for (Long existing_tid : tids)
                {
                    CCThread thread_to_merge = threadForTid(existing_tid);
                    if (thread_to_merge != null)
                    {
                        //Check if newer thread needs to wake old thread
                        if(new_thread.receivedTime > thread_to_merge.receivedTime)
                        {
                            // A newer message landing in a sleeping thread wakes it once the merge
                            // is persisted.
                            if(CanaryCoreSnoozeManager.kSnooze().isThreadAsleep(thread_to_merge))
                            {
                                shouldWake = true;
                            }
                        }

                        mergeThreadsWithBaseThread(new_thread, thread_to_merge);

                        removedThreads.add(thread_to_merge);
                        newThreads.add(new_thread);

                        if(CanaryCoreActiveManager.kCore().isThreadActive(thread_to_merge))
                        {
                            isActiveThread = true;
                        }
                    }
                }
            }
            else
            {
                // No existing thread owns these references, so the new thread claims them and
                // later messages that cite them will merge here.
                for (String hash_mid : new ArrayList<>(hashed_mids))
                {
                    new_thread.addMidToThread(hash_mid);
                    logThreadMid(hash_mid, new_thread.tid);
                }
            }
        }

        // Headers of absorbed threads are replaced in the account's folders, the outlines and
        // snooze before those threads are deleted, this time also from the realm.
        if (removedThreads.isEmpty() == false)
        {
            CCSession session_obj = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
            if (session_obj != null)
            {
                final List<CCFolder> folders = session_obj.folders();
                for (CCFolder folder : folders)
                {
                    folder.replaceThreadHeaders(removedThreads, newThreads);
                }
            }
            for (CCFolderGroup outline : CanaryCoreActiveManager.kCore().iterableOutlines())
            {
                outline.replaceThreadHeaders(removedThreads, newThreads);
            }
            CanaryCoreSnoozeManager.kSnooze().replaceThreads(removedThreads, new_thread);
            for (CCThread thread : removedThreads)
            {
                deleteThread(thread);
            }
        }

        // Runs after the merges; a thread left with no mids is deleted instead of saved.
        persistThread(new_thread);

        if(shouldWake)
        {
            CanaryCoreSnoozeManager.kSnooze().wakeThread(new_thread);
        }

        if(isActiveThread)
        {
            CanaryCoreActiveManager.kCore().replaceActiveThread(new_thread);
        }
        return new_thread;
    }

    public void freeCache(double mb_to_free)
    {

    }

    /**
     * Overwrites any earlier mapping, which is how merges move mids to another thread.
     */
    public synchronized void logThreadMid(String mid, long tid)
    {
        midsToTidsMap.setObject(mid, Long.toString(tid));
    }

    /**
     * Moves every mid of thread into baseThread, remapping each one and bumping its modseq.
     * baseThread takes thread's root when thread was received later, the wake time with the higher
     * wake modseq, the union of category and pinned state, and reply timing. baseThread is not
     * persisted here; callers must do it.
     */
    public void mergeThreadsWithBaseThread(CCThread baseThread, CCThread thread)
    {
        for (String mid : thread.iterableMids())
        {
            baseThread.addMidToThread(mid);
            if(thread.receivedTime > baseThread.receivedTime)
            {
                baseThread.setRootMid(thread.rootMid());
            }
            logThreadMid(mid, baseThread.tid);
            CanaryCoreKeyCache.kKeys().incrementModseqForMid(mid);
        }

        baseThread.ensureCategory(thread.category);

        if(baseThread.wakeModseq() < thread.wakeModseq())
        {
            baseThread.setWakeTime(thread.wakeTime());
        }

        baseThread.setIsPinned(baseThread.isPinned() | thread.isPinned());

        boolean didReply = false;

        // A reply is detected when the senders differ and one of baseThread's recipients is
        // thread's sender.
        if(baseThread.senderEmail() != null && thread.senderEmail() != null && baseThread.senderEmail().equals(thread.senderEmail()) == false)
        {
            final List<InternetAddress> receipts = baseThread.receipients();
            if(receipts != null)
            {
                //Check if baseThread replied to latest
                for(InternetAddress address : receipts)
                {
                    if(address.getAddress().equals(thread.senderEmail()))
                    {
                        didReply = true;
                        break;
                    }
                }
            }
        }

        // Only when thread is older: thread at 1000 and baseThread at 1600 log 600 for each
        // recipient.
        if(thread.receivedTime < baseThread.receivedTime && baseThread.receipients() != null && didReply)
        {
            //log time for both replies
            for(InternetAddress address : baseThread.receipients())
            {
                CanaryCoreContactManager.kContacts().incrementReplyTime(baseThread.receivedTime - thread.receivedTime, address.getAddress());
            }
        }
        // Runs before cleanup so the notification still sees thread's tid.
        updateActiveThread(baseThread, thread);
        thread.cleanup();

        CanaryCoreCopilotManager.kCopilot().removeSummaryResultForTid(baseThread.tid);
    }

    /**
     * Assumes a thread is stored under tid.
     */
    public ArrayList<String> midsForThreadTid(long tid)
    {
        ArrayList<String> mids = threadForTid(tid).iterableMids();
        return mids;
    }

    /**
     * Empty mids delete the thread and inform the realm; otherwise updateThread saves it.
     */
    public synchronized void persistThread(CCThread thread)
    {
        if(thread.mids.isEmpty())
        {
            //If this situation occurs, we should delete it
            deleteThread(thread);
        }
        else
        {
            updateThread(thread);
        }
    }

    public void persistThreadForMid(String mid)
    {
        CCThread thread_to_persist = threadForMid(mid);
        if (thread_to_persist != null)
        {
            persistThread(thread_to_persist);
        }
    }

    public synchronized void persistThreads(ArrayList<CCThread> threads)
    {
        for(CCThread thread : threads)
        {
            persistThread(thread);
        }
    }

    /**
     * Keeps only threads that have mids and belong to a currently enabled account. The set removes
     * repeats when several requested mids share a thread.
     */
    public HashSet<CCThread> populateThreadsIdsForMids(ArrayList<String> mids)
    {
        HashSet<String> valid_sessions = new HashSet<>();
        for(CCSession session : CCNullSafety.modifiableList(CanaryCoreAccountsManager.kAccounts().enabledAccounts()))
        {
            if(session != null && session.username() != null)
            {
                valid_sessions.add(session.username());
            }
        }

        HashSet<CCThread> result = new HashSet<>();

        for(String mid : mids)
        {
            final long threadTidForMid = threadTidForMid(mid);
            if(threadTidForMid != 0)
            {
                CCThread thread = threadForMid(mid);
                if(thread != null)
                {
                    if(thread.mids.isEmpty() == false && valid_sessions.contains(thread.session))
                    {
                        result.add(thread);
                    }
                }
            }
        }

        return result;
    }

    public HashSet<CCThread> populateThreadsIdsForSearchDictionary(ConcurrentHashMap searchDict)
    {
        return populateThreadsIdsForSearchDictionary(searchDict, null);
    }

    /**
     * Any exception is printed and gives an empty set.
     */
    public HashSet<CCThread> populateThreadsIdsForSearchDictionary(ConcurrentHashMap searchDict, String session)
    {
        try
        {
            HashSet<String> mid_set = new HashSet<>();

            mid_set.addAll(CanaryCoreTextIndexer.kTextIndexer().getMidsUsingSearchDictionary(searchDict, session));

            ArrayList<String> mid_list = new ArrayList<>(mid_set);
            return populateThreadsIdsForMids(mid_list);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new HashSet<>();
    }

    /**
     * Clears everything, then reopens the stores and re-registers as the realm delegate.
     */
    public void purge()
    {
        cleanup();
        initializeDBs();
    }

    public void purgeCache()
    {

    }

    /**
     * The realm already removed these threads, so it is not told again.
     */
    @Override
    public void realmDidDeleteThreads(ArrayList<CCThread> threads)
    {
        for (CCThread thread : threads)
        {
            deleteThread(thread, false);
        }
    }

    /**
     * When the absorbed thread is the active one, activeThreadUpdated is posted with the surviving
     * base thread.
     */
    public void updateActiveThread(CCThread baseThread, CCThread thread)
    {
        if (CanaryCoreActiveManager.kCore().getActiveThread() != null && CanaryCoreActiveManager.kCore().getActiveThread().tid == thread.tid)
        {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.activeThreadUpdated, baseThread);
        }
    }

    public synchronized void removeThreadMid(String mid)
    {
        midsToTidsMap.delObject(mid);
    }

    /**
     * Starred mids are kept only when their thread belongs to the same account username.
     */
    public Set<CCThread> starredThreadsForSession(CCSession session)
    {
        Set<CCThread> threads = new HashSet<>();

        if(session != null)
        {
            Set<String> mids = CCRealm.kRealm().starredMidsForSession(session);
            for(String mid : mids)
            {
                CCThread thread = threadForMid(mid);
                if(thread != null)
                {
                    if(thread.session != null && thread.session.equals(session.username()))
                    {
                        threads.add(thread);
                    }
                }
            }
        }
        return threads;
    }

    /**
     * threadTidForMid returns -1 for missing or non-positive mappings, so those give null here.
     */
    public synchronized CCThread threadForMid(String mid)
    {
        if (mid == null)
        {
            return null;
        }
        long tid = threadTidForMid(mid);
        if (tid < 0)
        {
            return null;
        }
        CCThread thread = threadForTid(tid);
        if(thread == null)
        {
            CCLog.d("Failed to find thread for tid:",tid+"");
        }
        return thread;
    }

    /**
     * Every load calls ensureRootHeader, so callers get a thread with its root header filled in
     * when it can be found.
     */
    public CCThread threadForTid(long tid)
    {
        String key = Long.toString(tid);
        CCThread conversation = (CCThread) dbQueue.getObject(key);
        if (conversation != null)
        {
            conversation.ensureRootHeader();
        }

        return conversation;
    }

    /**
     * Unmapped mids are skipped, and the set collapses mids that share a thread.
     */
    public Set<Long> threadIdsForMids(ArrayList<String> mids)
    {
        Set<Long> validTids = new HashSet<>();
        for (String mid : mids)
        {
            long tid = threadTidForMid(mid);
            if (tid > 0)
            {
                validTids.add(tid);

                threadForTid(tid);
            }
        }
        return validTids;
    }

    /**
     * The stored value must be a decimal string, since parseLong throws otherwise. Missing, zero
     * or negative values all give -1, so callers treat only positive tids as real.
     */
    public synchronized long threadTidForMid(String mid)
    {
        String tid = (String) midsToTidsMap.getObject(mid);

        if (tid == null)
        {
            return -1;
        }
        else
        {
            Long return_tid = Long.parseLong(tid);
            if(return_tid > 0)
            {
                return return_tid;
            }
        }

        return -1;
    }

    /**
     * Every mid of each found thread is mapped, not just the requested ones; one mid from a
     * three-message thread gives three entries.
     */
    public ConcurrentHashMap threadsForMids(ArrayList mids)
    {
        Set<Long> tids = threadIdsForMids(mids);
        ConcurrentHashMap threads = new ConcurrentHashMap();
        for (Long tid : tids)
        {
            CCThread thread = threadForTid(tid);
            for(String mid : thread.iterableMids())
            {
                threads.put(mid, thread);
            }
        }
        return threads;
    }

    /**
     * Tids become the same decimal-string keys the store uses, and each loaded thread gets
     * ensureRootHeader.
     */
    public HashSet<CCThread> threadsForTids(List<Long> tids)
    {
        ArrayList<String> string_tids = new ArrayList<>();

        for(Long tid : tids)
        {
            string_tids.add("" + tid);
        }

        HashSet<CCThread> threads = dbQueue.getObjects(string_tids);
        if (threads != null)
        {
            for (CCThread thread : threads)
            {
                if (thread != null)
                {
                    thread.ensureRootHeader();
                }
            }
        }
        return threads;
    }

    /**
     * Keeps the order of first appearance and one entry per tid; unmapped mids are skipped.
     */
    public ArrayList uniqueThreadsForMids(ArrayList mids)
    {
        ArrayList result = new ArrayList();
        HashSet seenTids = new HashSet();
        for (Object mid : mids)
        {
            long tid = threadTidForMid((String) mid);
            if (!seenTids.contains(tid))
            {
                if(tid != -1)
                {
                    seenTids.add(tid);
                    CCThread thread = threadForTid(tid);
                    if (thread != null)
                    {
                        result.add(thread);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Saves to the realm only and does not rewrite the thread store.
     */
    public void updateIndexForMid(String mid)
    {
        CCThread thread = threadForMid(mid);
        CCRealm.kRealm().saveThread(thread);
    }

    /**
     * Rewrites the store only for a new thread, a changed or missing root, or needsUpdate, and
     * clears that flag before writing. The realm is saved every time.
     */
    public synchronized void updateThread(CCThread thread)
    {
        String key = Long.toString(thread.tid);
        CCThread old_thread = (CCThread) dbQueue.getObject(key);

        if(old_thread == null || old_thread.rootMid() == null || !CCNullSafety.nullSafeEquals(old_thread.rootMid() ,thread.rootMid()) || thread.needsUpdate)
        {
            thread.needsUpdate = false;
            dbQueue.setObject(key, thread);
        }
        CCRealm.kRealm().saveThread(thread);
    }

    /**
     * Keeps the mid's keys that are in folder_name and have type 0.
     */
    public ArrayList validKeysForFolder(String folder_name, String mid)
    {
        ArrayList validKeys = new ArrayList();

        List<CCKey> keys = CanaryCoreKeyCache.kKeys().keysForMid(mid);
        for (CCKey key : keys)
        {
            if (key != null && key.folder != null && key.folder.equals(folder_name))
            {
                if (key.type == 0)
                {
                    validKeys.add(key);
                }
            }
        }

        return validKeys;
    }
}
