package caches;

import async.ParallelExecutor;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Flags;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreRelationsManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCKey;
import objects.CCSession;
import objects.CCThread;

import shared.CCLog;
import shared.CCRealm;

/**
 * In-memory index of the message keys (CCKey): where each message (mid) lives, by folder and by
 * mid. Loaded from CCRealm at startup; every change is queued to CCRealm as well. It also keeps
 * the per-mid and per-thread modseqs that tell views and snapshots to reload, and carries flag
 * changes to CCRealm and, when asked, to the server.
 */
public class CanaryCoreKeyCache {
    private static final String TAG = "[Keys]";
    private static volatile CanaryCoreKeyCache mInstance;

    /**
     * Keys by their hash (the stored primary key), then indexed by mid and by session_folder.
     */
    private final ConcurrentHashMap<Integer, CCKey> keys = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Set<CCKey>> keysByMid = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Set<CCKey>> keysByFolder = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, AtomicInteger> midModseqs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, AtomicInteger> tidModseqs = new ConcurrentHashMap<>();

    public volatile boolean isLoaded;

    private static CanaryCoreKeyCache getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreKeyCache.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreKeyCache();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreKeyCache kKeys() {
        return getInstance();
    }

    //============================== Loading and indexing ===============================\\

    /**
     * Reads every stored key on the realm queue. Once indexed, the counts of the known folders are
     * refreshed off that queue.
     */
    public void loadAllKeys() {
        CCRealm.kRealm().loadAllKeysWithCompletionBlock(allKeys -> {
            for (Object obj : allKeys) {
                this.index((CCKey) obj);
            }
            this.isLoaded = true;
            CCLog.d(TAG, "Loaded " + allKeys.size() + " keys");
            ParallelExecutor.kAsync().executeAsync(() -> {
                for (CCSession session : new ArrayList<>(CanaryCoreAccountsManager.kAccounts().allAccounts)) {
                    for (CCFolder folder : session.folders()) {
                        this.updateCountsForFolder(folder, false);
                    }
                }
                CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            });
        });
    }

    private static String folderKey(String session, String path) {
        return session + "_" + path;
    }

    /**
     * Returns the key already indexed under the same hash, or the given one once indexed.
     */
    private CCKey index(CCKey key) {
        CCKey existing = this.keys.putIfAbsent(key.hash(), key);
        if (existing != null) {
            return existing;
        }
        this.keysByMid.computeIfAbsent(key.mid, k -> ConcurrentHashMap.newKeySet()).add(key);
        this.keysByFolder.computeIfAbsent(folderKey(key.session, key.folder), k -> ConcurrentHashMap.newKeySet()).add(key);
        return key;
    }

    private void unindex(CCKey key) {
        this.keys.remove(key.hash(), key);
        Set<CCKey> forMid = this.keysByMid.get(key.mid);
        if (forMid != null) {
            forMid.remove(key);
        }
        Set<CCKey> forFolder = this.keysByFolder.get(folderKey(key.session, key.folder));
        if (forFolder != null) {
            forFolder.remove(key);
        }
    }

    /**
     * Indexes the key, queues it for the store and links a Gmail message id to its mid.
     */
    private CCKey add(CCKey key) {
        CCKey indexed = this.index(key);
        if (indexed == key) {
            CCRealm.kRealm().saveKey(key);
            if (key.gid > 0 && key.session != null) {
                String gidKey = GID_KEY(key.gid, key.session);
                CanaryCoreRelationsManager.kRelations().setGid(gidKey, key.mid);
                CanaryCoreRelationsManager.kRelations().setMid(key.mid, gidKey);
            }
        }
        this.incrementModseqForMid(key.mid);
        return indexed;
    }

    /**
     * Active means the mid is not being moved out of the key's folder.
     */
    private static boolean isActive(CCKey key) {
        CCFolder folder = CanaryCoreAccountsManager.kAccounts().folder(key.folder, key.session);
        return folder == null || !folder.movingMids.contains(key.mid);
    }

    private static boolean isValid(CCKey key) {
        return !key.needsDeletion.get() && isActive(key);
    }

    //============================== Registering ===============================\\

    /**
     * A key for a message stored on the server under uid. An existing key for the same message
     * and uid takes the new gid and flags.
     */
    public CCKey registerKeyUid(long uid, long validity, String path, String mid, String session, int type, long gid, int gFlags) {
        if (path == null || mid == null || session == null) {
            return null;
        }
        CCKey key = this.add(new CCKey(uid, validity, path, mid, session, type, gid, gFlags));
        if (key.gid() != gid && gid > 0) {
            key.setGid(gid);
        }
        if (key.gFlags() != gFlags) {
            key.setFlags(gFlags);
        }
        return key;
    }

    /**
     * A stand-in key (type 2) showing the message in a folder before the server confirms a copy or
     * label. It lives in memory only.
     */
    public CCKey registerTemporaryKeyForFolder(String path, String mid, String session, long gid) {
        if (path == null || mid == null || session == null) {
            return null;
        }
        return this.add(new CCKey(path, mid, session, 2, gid, 0));
    }

    /**
     * Gmail keeps one message under several labels. The label keys (type 1) of mid are made to
     * match paths: missing ones are added and those of labels it lost are removed. Returns whether
     * anything changed.
     */
    public boolean resetFolders(Set<String> paths, String mid, String session, Flags flags, long gid, int gFlags, long gTid) {
        if (paths == null || mid == null || session == null) {
            return false;
        }
        boolean changed = false;
        Set<String> keyed = new HashSet<>();
        for (CCKey key : this.keysForMid(mid)) {
            if (!session.equals(key.session)) {
                continue;
            }
            if (key.type == 1 && !paths.contains(key.folder)) {
                this.removeKey(key);
                changed = true;
            } else {
                keyed.add(key.folder);
            }
        }
        for (String path : paths) {
            if (path != null && !keyed.contains(path)) {
                this.add(new CCKey(path, mid, session, gid, gFlags));
                changed = true;
            }
        }
        if (changed) {
            CCLog.d(TAG, "[" + session + "] Labels of " + mid + " (thread " + gTid + ", flags " + flags + "): " + paths);
        }
        return changed;
    }

    //============================== Removing ===============================\\

    public void removeKey(CCKey key) {
        if (key == null) {
            return;
        }
        CCKey indexed = this.keys.get(key.hash());
        this.unindex(indexed != null ? indexed : key);
        CCRealm.kRealm().deleteKey(key);
        this.incrementModseqForMid(key.mid);
    }

    public void unregisterKey(CCKey key, String mid) {
        this.removeKey(key);
        this.incrementModseqForMid(mid);
    }

    public void removeKeys(Set<CCKey> keys, Set<String> mids) {
        for (CCKey key : keys) {
            this.removeKey(key);
        }
        for (String mid : mids) {
            this.incrementModseqForMid(mid);
        }
    }

    public void removeKeyForFolder(String path, String mid) {
        for (CCKey key : this.keysForFolder(path, mid)) {
            this.removeKey(key);
        }
    }

    public void removeKeysForFolder(String path, List<String> mids) {
        for (String mid : mids) {
            this.removeKeyForFolder(path, mid);
        }
    }

    public void removeKeysForMids(List<String> mids) {
        for (String mid : mids) {
            for (CCKey key : this.keysForMid(mid)) {
                this.removeKey(key);
            }
        }
    }

    public void purgeTemporaryKeysForFolder(CCFolder folder) {
        for (CCKey key : this.keysForFolder(folder)) {
            if (key.isTemporary()) {
                this.removeKey(key);
            }
        }
    }

    /**
     * Local keys (type 3) go once the server key of the same message is known.
     */
    public void purgeLocalKeysForFolder(CCFolder folder) {
        List<CCKey> folderKeys = this.keysForFolder(folder);
        Set<String> serverMids = new HashSet<>();
        for (CCKey key : folderKeys) {
            if (key.type == 0) {
                serverMids.add(key.mid);
            }
        }
        for (CCKey key : folderKeys) {
            if (key.type == 3 && serverMids.contains(key.mid)) {
                this.removeKey(key);
            }
        }
    }

    /**
     * Uids above 2^31 that were once stored as negative ints are stored again under their real
     * value. Returns how many keys were fixed.
     */
    public int reindexFolderWithTruncatedUids(CCFolder folder) {
        int fixed = 0;
        for (CCKey key : this.keysForFolder(folder)) {
            if (key.type == 0 && CCKey.isTruncatedUid(key.uid)) {
                long uid = key.uid & 0xFFFFFFFFL;
                this.removeKey(key);
                this.registerKeyUid(uid, key.validity, key.folder, key.mid, key.session, key.type, key.gid, key.gFlags());
                fixed++;
            }
        }
        return fixed;
    }

    //============================== Active state ===============================\\

    /**
     * Hides the mid's keys in this folder while it is moved away; returns them.
     */
    public ArrayList<CCKey> disableKeysForFolder(String path, String mid) {
        ArrayList<CCKey> keys = this.keysForFolder(path, mid);
        for (CCKey key : keys) {
            key.setIsActive(false);
        }
        this.incrementModseqForMid(mid);
        return keys;
    }

    public void setKeyForFolderActive(String path, String mid) {
        for (CCKey key : this.keysForFolder(path, mid)) {
            key.setIsActive(true);
        }
        this.incrementModseqForMid(mid);
    }

    //============================== Lookups ===============================\\

    public ArrayList<CCKey> keysForMid(String mid) {
        if (mid == null) {
            return new ArrayList<>();
        }
        Set<CCKey> forMid = this.keysByMid.get(mid);
        return forMid != null ? new ArrayList<>(forMid) : new ArrayList<>();
    }

    public ArrayList<CCKey> validKeysForMid(String mid) {
        ArrayList<CCKey> valid = new ArrayList<>();
        for (CCKey key : this.keysForMid(mid)) {
            if (isValid(key)) {
                valid.add(key);
            }
        }
        return valid;
    }

    /**
     * A valid server key (type 0) when there is one, else any valid key; null when none is.
     */
    public CCKey validKeyForMid(String mid) {
        CCKey found = null;
        for (CCKey key : this.validKeysForMid(mid)) {
            if (key.type == 0) {
                return key;
            }
            if (found == null) {
                found = key;
            }
        }
        return found;
    }

    public int numValidKeysForMid(String mid) {
        return this.validKeysForMid(mid).size();
    }

    public ArrayList<CCKey> keysForFolder(CCFolder folder) {
        if (folder == null || folder.username() == null || folder.path() == null) {
            return new ArrayList<>();
        }
        Set<CCKey> forFolder = this.keysByFolder.get(folderKey(folder.username(), folder.path()));
        return forFolder != null ? new ArrayList<>(forFolder) : new ArrayList<>();
    }

    public ArrayList<CCKey> keysForFolder(CCFolder folder, CCUidSet uids) {
        ArrayList<CCKey> found = new ArrayList<>();
        if (uids == null) {
            return found;
        }
        for (CCKey key : this.keysForFolder(folder)) {
            if (!key.isTemporary() && uids.containsIndex(key.uid)) {
                found.add(key);
            }
        }
        return found;
    }

    public ArrayList<CCKey> keysForFolder(String path, String mid) {
        ArrayList<CCKey> found = new ArrayList<>();
        if (path == null) {
            return found;
        }
        for (CCKey key : this.keysForMid(mid)) {
            if (path.equals(key.folder)) {
                found.add(key);
            }
        }
        return found;
    }

    public ArrayList<CCKey> validKeysForFolder(String path, String mid) {
        ArrayList<CCKey> valid = new ArrayList<>();
        for (CCKey key : this.keysForFolder(path, mid)) {
            if (isValid(key)) {
                valid.add(key);
            }
        }
        return valid;
    }

    private static CCKey highest(List<CCKey> keys) {
        CCKey highest = null;
        for (CCKey key : keys) {
            if (highest == null || key.uid > highest.uid) {
                highest = key;
            }
        }
        return highest;
    }

    public CCKey highestKeyForFolder(String path, String mid) {
        return highest(this.keysForFolder(path, mid));
    }

    public CCKey highestValidKeyForFolder(String path, String mid) {
        return highest(this.validKeysForFolder(path, mid));
    }

    /**
     * The valid server key with the fewest render attempts, so a failing one gives way.
     */
    public CCKey renderKeyForMid(String mid) {
        CCKey found = null;
        for (CCKey key : this.validKeysForMid(mid)) {
            if (key.type == 0 && (found == null || key.renderAttempts < found.renderAttempts)) {
                found = key;
            }
        }
        return found;
    }

    public CCKey renderingKey(String mid) {
        return this.renderKeyForMid(mid);
    }

    public ArrayList<String> foldersForMid(String mid) {
        ArrayList<String> folders = new ArrayList<>();
        for (CCKey key : this.keysForMid(mid)) {
            if (!folders.contains(key.folder)) {
                folders.add(key.folder);
            }
        }
        return folders;
    }

    public ArrayList<String> foldersForThread(CCThread thread) {
        ArrayList<String> folders = new ArrayList<>();
        if (thread == null) {
            return folders;
        }
        for (String mid : thread.iterableMids()) {
            for (String folder : this.foldersForMid(mid)) {
                if (!folders.contains(folder)) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    public ArrayList<String> validFoldersForThread(CCThread thread) {
        ArrayList<String> folders = new ArrayList<>();
        if (thread == null) {
            return folders;
        }
        for (String mid : thread.iterableMids()) {
            for (CCKey key : this.validKeysForMid(mid)) {
                if (!folders.contains(key.folder)) {
                    folders.add(key.folder);
                }
            }
        }
        return folders;
    }

    public boolean isInDraftsForMid(String mid, String session) {
        CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
        if (account == null || account.drafts() == null) {
            return false;
        }
        return !this.validKeysForFolder(account.drafts().path(), mid).isEmpty();
    }

    /**
     * Server uid to mid for the folder's server keys.
     */
    public Map<Long, String> uidToMidMap(CCFolder folder) {
        Map<Long, String> map = new ConcurrentHashMap<>();
        for (CCKey key : this.keysForFolder(folder)) {
            if (key.type == 0 && key.mid != null) {
                map.put(key.uid, key.mid);
            }
        }
        return map;
    }

    public Map<Long, String> midsForUids(CCUidSet uids, CCFolder folder) {
        Map<Long, String> map = new ConcurrentHashMap<>();
        for (CCKey key : this.keysForFolder(folder, uids)) {
            if (key.mid != null) {
                map.put(key.uid, key.mid);
            }
        }
        return map;
    }

    //============================== Read state ===============================\\

    /**
     * On Gmail a message in another label is also in the Inbox, whose key then decides whether it
     * is read.
     */
    public static boolean inboxMayDecideReadState(CCFolder folder) {
        if (folder == null || folder.type() == 1) {
            return false;
        }
        CCSession session = folder.session();
        return session != null && session.isGmail() && session.inbox() != null;
    }

    public boolean inboxDecidesReadState(CCFolder folder, String mid) {
        if (!inboxMayDecideReadState(folder)) {
            return false;
        }
        return !this.validKeysForFolder(folder.session().inbox().path(), mid).isEmpty();
    }

    public void updateCountsForFolder(CCFolder folder, boolean refreshViews) {
        if (folder == null) {
            return;
        }
        folder.updateInitialCounts();
        if (refreshViews) {
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
        }
    }

    //============================== Modseqs ===============================\\

    /**
     * Bumps the mid's modseq and its thread's, so views and snapshots reload.
     */
    public void incrementModseqForMid(String mid) {
        if (mid == null) {
            return;
        }
        this.midModseqs.computeIfAbsent(mid, k -> new AtomicInteger()).incrementAndGet();
        long tid = CanaryCoreThreadCache.kThreads().threadTidForMid(mid);
        if (tid > 0) {
            this.incrementModseqForTid(tid);
        }
    }

    public void incrementModseqForTid(long tid) {
        this.tidModseqs.computeIfAbsent(tid, k -> new AtomicInteger()).incrementAndGet();
    }

    public int modseqForMid(String mid) {
        AtomicInteger modseq = mid != null ? this.midModseqs.get(mid) : null;
        return modseq != null ? modseq.get() : 0;
    }

    public int modseqForTid(long tid) {
        AtomicInteger modseq = this.tidModseqs.get(tid);
        return modseq != null ? modseq.get() : 0;
    }

    //============================== Flags ===============================\\

    public Flags flagsForMid(String mid) {
        return CCRealm.kRealm().flagsForMid(mid);
    }

    public int gFlagsForMid(String mid) {
        return CanaryCoreHeaderCache.kHeaders().gFlagsForMid(mid);
    }

    /**
     * Example: gid 1597 of "me@gmail.com" gives "me@gmail.com_1597".
     */
    public String GID_KEY(long gid, String accountID) {
        return accountID + "_" + gid;
    }

    /**
     * Stores the Gmail category flags (by gid) of a whole account.
     */
    public void setAllGFlagsForSession(CCSession session, ConcurrentHashMap flagsByGid) {
        if (session == null || flagsByGid == null) {
            return;
        }
        CanaryCoreHeaderCache.kHeaders().setGFlagsForAllMid(flagsByGid, session.username());
        for (Object gid : flagsByGid.keySet()) {
            String mid = CanaryCoreRelationsManager.kRelations().midForGid(GID_KEY((long) gid, session.username()));
            this.incrementModseqForMid(mid);
        }
        session.setHasMigratedGFlags(true);
    }

    /**
     * Adds flags to the mid locally; with sync, also on the server in every folder holding it.
     */
    public void addFlag(Flags flags, String mid, boolean sync) {
        if (flags == null || mid == null) {
            return;
        }
        Flags current = this.flagsForMid(mid);
        current.add(flags);
        CCRealm.kRealm().setFlags(current, mid);
        if (sync) {
            for (Map.Entry<CCKey, CCUidSet> entry : this.serverUidsForMid(mid).entrySet()) {
                CCFolderSynchronizationManager.kSync().addFlag(flags, entry.getValue(), entry.getKey().session, entry.getKey().folder);
            }
        }
    }

    public void removeFlag(Flags flags, String mid, boolean sync) {
        if (flags == null || mid == null) {
            return;
        }
        Flags current = this.flagsForMid(mid);
        current.remove(flags);
        CCRealm.kRealm().setFlags(current, mid);
        if (sync) {
            for (Map.Entry<CCKey, CCUidSet> entry : this.serverUidsForMid(mid).entrySet()) {
                CCFolderSynchronizationManager.kSync().removeFlag(flags, entry.getValue(), entry.getKey().session, entry.getKey().folder);
            }
        }
    }

    /**
     * One valid server key per folder, with the uid set to change there.
     */
    private Map<CCKey, CCUidSet> serverUidsForMid(String mid) {
        Map<CCKey, CCUidSet> uids = new java.util.HashMap<>();
        Set<String> folders = new HashSet<>();
        for (CCKey key : this.validKeysForMid(mid)) {
            if (key.type == 0 && folders.add(key.session + "_" + key.folder)) {
                uids.put(key, CCUidSet.newSet(key.uid));
            }
        }
        return uids;
    }
}
