/*
 * Keeps one mail folder's local index in step with its server, over IMAP or an Exchange session,
 * and tracks what still has to be downloaded. A sync starts at syncWithCompletionBlock, which
 * requests the folder status. updateWithStatus compares that status with the last sync and chooses
 * a full uid listing (fetchUidsAndDownload, then updateWithUids), a CONDSTORE change fetch
 * (updateWithServerMessages) or no work, finishing through complete(). These steps only queue uid
 * batches in fetchSubsets and syncSubsets and prompt the sync manager, which drains one batch per
 * fetchWithCompletionBlock call. Local read/unread choices are kept as FlagState entries stamped
 * with syncCount and patch incoming flags until purgeFlags expires them.
 */
package classes;

import async.Executor;
import async.SerialExecutor;

import classes.blocks.CCFolderIndexStatusBlock;
import classes.blocks.SyncCompletion;

import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.protocol.Status;

import imap.CCIMAPMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeMessage;

import managers.mailcorefolderoperations.blocks.CCIMAPFetchUidsBlock;
import managers.mailcorefolderoperations.blocks.CCIMAPFetchidUpdateBlock;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCProperties;
import objects.CCSession;
import objects.enumerations.GoogleApiRequestType;

import shared.CCLog;

import static caches.CanaryCoreKeyCache.kKeys;
import static managers.CanaryCoreAccountsManager.kAccounts;
import static managers.CanaryCoreActiveManager.kCore;
import static managers.CanaryCoreIndexManager.kIndex;
import static managers.CanaryCoreRelationsManager.kRelations;
import static managers.mailcorefolderoperations.CCFolderSynchronizationManager.kSync;
import static managers.views.CanaryCoreViewManager.kViews;
import static objects.CCNullSafety.nullSafeEquals;
import static shared.CCNotificationsManager.kNotifier;
import static shared.CCRealm.kRealm;
import static shared.CCTime.kSystemTime;

/**
 * Per-folder sync state. Many fields are public and are read or updated by the sync and index
 * managers, so the counters and status strings here also act as progress output.
 */
public class CCFolderIndex {

    private static final String TAG = "[FolderIndex]";

    public CCFolder folder;
    public Status status;
    /**
     * Batches are popped from the end, so the most recently queued batch is fetched first.
     */
    public ArrayList<CCUidSet> fetchSubsets; //Array of sets of uids to download messages for
    public ArrayList<CCUidSet> syncSubsets; //Array of sets of uids to sync flags for
    /**
     * Maps a uid to the FlagState recording a local read/unread choice; the constructor makes it a
     * ConcurrentHashMap because it is read and pruned from network callbacks.
     */
    public Map flags;
    /**
     * Counts completed syncs and serves as the clock for flag overrides; 0 makes updateWithStatus
     * treat the next status as a first sync.
     */
    public int syncCount;
    /**
     * Uids known to be absent locally; each non-Exchange sync adds them back into the fetch set
     * until a successful download removes them.
     */
    public CCUidSet missingUids;
    public CCUidSet unreadUids;
    CCUidSet subset;
    public boolean isSyncing;
    /**
     * Uids whose IMAP download is in flight, so new batches and searchSetDidChange skip them.
     */
    public CCUidSet fetchingSet;
    SerialExecutor executor;
    /**
     * Flag-sync batch size; purgeFlags starts a new batch only after a set exceeds this, so its
     * batches hold 501 uids.
     */
    public final static int SYNC_SUBSET_SIZE = 500;
    /**
     * Default download batch size; updateWithFetchSet drops it to 20 for Exchange and
     * isProtonmail() sessions.
     */
    public final static int FETCH_SUBSET_SIZE = 50;
    /**
     * Snapshots of folder.flagSyncModseq and folder.searchModseq taken at the end of
     * updateWithUids; a later mismatch marks a flag or search change.
     */
    public int syncFlagModseq;
    public int syncSearchModseq;
    public boolean needsFlagSync;
    public boolean needsFullSync;
    public String syncStatus;
    public String fetchStatus;
    public boolean isIncremetingLimit;
    /**
     * syncedLimit is the message window last fully synced and syncingLimit the window being synced
     * now; when they differ, updateWithStatus forces a uid fetch.
     */
    public int syncedLimit;
    public int syncingLimit;
    public int syncedMessageCount;
    public CCFolderSearchIndex searchIndex;
    /**
     * Set when a type 1 Exchange folder reports more messages than the locally stored server
     * count.
     */
    public boolean isMessageCountChange;
    public CCUidSet syncModseqSet;
    /**
     * Lowest uid treated as new for notifications, taken from the local max uid or the status
     * uidnext.
     */
    public long syncMinNotificationUid;
    /**
     * Last full uid listing from the server, reused by partial syncs, quickSyncFlags and
     * searchSetDidChange without another listing.
     */
    public CCUidSet syncedUids = CCUidSet.newSet();
    /**
     * Held until complete() calls it once and clears it.
     */
    public SyncCompletion syncCompletion;
    public Date lastUpdated;
    /**
     * Read by updateWithNotificationIds; only a value above 0 selects its plain fetch-set branch.
     */
    int USE_ONLY_FETCH = 0;
    /**
     * Ensures the truncated-uid reindex in updateWithStatus runs once per index object.
     */
    private boolean hasCheckedTruncatedUids;
    /**
     * Time at which notification fetches started; syncWithCompletionBlock refuses to run within 2
     * time units of it, and it returns to 0 once those fetches finish.
     */
    public double notifStart;

    /**
     * Starts with empty sets and queues and its own serial executor, which syncUids uses to run
     * IMAP flag results one at a time.
     */
    public CCFolderIndex(CCFolder folder) {
        this.syncStatus = "";
        this.fetchStatus = "";
        this.folder = folder;
        this.syncCount = 0;
        this.fetchSubsets = new ArrayList<>();
        this.fetchingSet = CCUidSet.newSet();
        this.syncSubsets = new ArrayList<>();
        this.missingUids = CCUidSet.newSet();
        this.unreadUids = CCUidSet.newSet();
        this.flags = new ConcurrentHashMap<>();
        this.searchIndex = new CCFolderSearchIndex(folder);
        this.executor = new SerialExecutor("canary.folder.index");
    }

    /**
     * Exchange ids are strings, so the relations manager maps them to long hashes that can be
     * stored in CCUidSet and mapped back by HASH_TO_EID.
     */
    public long EID_TO_HASH(String eid) {
        return kRelations().hashForEid(eid);
    }

    public String HASH_TO_EID(long hash) {
        return kRelations().eidForHash(hash);
    }

    /**
     * Synchronized because missingUids is also read and pruned from download callbacks.
     */
    public synchronized void addMissingUid(long uid) {
        this.missingUids.addIndex(uid);
    }

    /**
     * Quick sync fetches only the flagged-uid list and rebuilds flags for every known uid; when it
     * is off, flags are synced in uid batches through syncSubsets instead.
     */
    public boolean canUseQuickSync() {
        //Quick sync is disabled for gmail
        if (folder.session().isGmail()) {
            return false;
        }
        //Quick sync is disabled for exchange
        return !folder.session().useExchange;
    }

    /**
     * Emptying fetchingSet under the lock lets the uids be queued again; complete(false) then
     * releases the waiting caller and ends the sync.
     */
    public void cancel() {
        synchronized (this) {
            fetchingSet.clear();
        }
        this.complete(false);
    }

    /**
     * Calls the stored completion once and clears it, so a second complete() cannot notify the
     * same caller again. isSyncing is reset before the main-thread task so that a new sync can be
     * accepted.
     */
    public void complete(boolean sync) {
        if (syncCompletion != null) {
            syncCompletion.call(sync);
            syncCompletion = null;
        }
        isSyncing = false;
        Executor.executeOnMainThread(() -> {
            // A successful partial sync that left needsFullSync set asks for another status pass,
            // which then takes the full-listing branch; otherwise the folder returns to idle
            // handling.
            if (sync && needsFullSync) {
                String username = (folder != null && folder.session() != null ? folder.session().username() : "null");
                CCLog.v(TAG, "[" + username + "] [" + (folder != null ? folder.path() : "null") + "]  Resync folder for full resync");
                kSync().synchronizeServerFolderStatus(folder);
            }
            else {
                kSync().synchronizeIdleContentForFolder(folder);
            }
        });
        // Only a successful sync marks the initial sync done; failures and cancels leave the flag
        // as it was.
        if (sync) {
            folder.setHasCompletedInitialSync(true);
        }
    }

    /**
     * messages and uids are parallel lists with the same order and size. Each local override is
     * written onto the message's SEEN flag before the flags reach the index; expired overrides are
     * purged first.
     */
    public void ensureFlagStates(ArrayList messages, ArrayList<Long> uids) {
        this.purgeFlags();
        for (int i = 0; i < messages.size(); i++) {
            IMAPMessage message = (IMAPMessage) messages.get(i);
            // Only CCIMAPMessage instances have ensureFlags, and expunged messages are skipped
            // because their flags can no longer be read.
            if (message instanceof CCIMAPMessage && !message.isExpunged()) {
                long uid = uids.get(i);
                FlagState state = (FlagState) this.flags.get(uid);
                if (state != null) {
                    try {
                        if (state.isUnread) {
                            Flags flags = message.getFlags();
                            flags.remove(Flags.Flag.SEEN);
                            ((CCIMAPMessage) message).ensureFlags(flags);
                        }
                        else {
                            Flags flags = message.getFlags();
                            flags.add(Flags.Flag.SEEN);
                            ((CCIMAPMessage) message).ensureFlags(flags);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adjusts a server unread-uid set in place so pending local choices win: uids marked unread
     * are added and uids marked read are removed.
     */
    public void ensureFlagUids(CCUidSet uids) {
        this.purgeFlags();
        for (FlagState state : (Collection<FlagState>) this.flags.values()) {
            if (state != null) {
                if (state.isUnread) {
                    uids.addIndex(state.uid);
                }
                else {
                    uids.removeIndex(state.uid);
                }
            }
        }
    }

    /**
     * Mutates each Flags object passed in and returns a new list of the same objects, in the same
     * order as uids. Entries without an override pass through unchanged.
     */
    public ArrayList ensureFlags(ArrayList<Flags> messageFlags, ArrayList<Long> uids) {
        ArrayList purgedMessageFlags = new ArrayList();
        this.purgeFlags();
        for (int i = 0; i < messageFlags.size(); i++) {
            long uid = uids.get(i);
            FlagState state = (FlagState) this.flags.get(uid);
            Flags flags = messageFlags.get(i);
            if (state != null) {
                if (state.isUnread) {
                    flags.remove(Flags.Flag.SEEN);
                }
                else {
                    flags.add(Flags.Flag.SEEN);
                }
            }
            purgedMessageFlags.add(flags);
        }
        return purgedMessageFlags;
    }

    public void ensureReadUidsAreMarked() {
        if (CanaryCorePreferencesManager.platformType == CCPlatformType.ANDROID && folder.type() == 1) {
            folder.localUids().copy().removeIndexes(this.unreadUids);
        }
    }

    /**
     * Records a local read or unread choice for every uid in the set, replacing older entries. The
     * stamp is syncCount + 2 and purgeFlags drops an entry once syncCount passes it: set at
     * syncCount 5, the stamp is 7, so the entry survives syncs 5 to 7 and is purged when syncCount
     * reaches 8.
     */
    public void ensureUnread(boolean unread, CCUidSet uids) {
        uids.enumerateIndexes((index) -> {
            FlagState state = new FlagState();
            state.uid = index;
            state.isUnread = unread;
            state.syncCount = syncCount + 2;
            flags.put(index, state);
        });
    }

    /**
     * Requests changes since the folder's stored highest modseq. On error it falls back to a full
     * uid listing with flag resync; on success it passes the changed messages and vanished uids to
     * updateWithServerMessages.
     */
    public void fetchCondstoreUidsAndFlags() {
        this.syncStatus = "Fetching condstore uids/flags";
        // The weak reference lets the index be collected while the request is pending; a collected
        // index drops the result.
        WeakReference weakSelf = new WeakReference<>(this);
        this.folder.session().imap().fetchCondstoreUidsWithFolder(this.folder.path(), this.folder.getHighestModSeq(), this.folder.session().isGmail(), (e, data, vanished) -> {
            CCFolderIndex index = (CCFolderIndex) weakSelf.get();
            if (index == null) return;
            if (e != null) {
                String username = (folder != null && folder.session() != null ? folder.session().username() : "null");
                CCLog.e(TAG, "[" + username + "] Error fetching condstore uids: " + e.getMessage());
                index.fetchUidsAndDownload(true, true);
                return;
            }
            this.log("[CONDSTORE] New: " + data + ", [Vanished] : " + vanished.size());
            index.updateWithServerMessages(new ArrayList<>(Arrays.asList(data)), vanished);
        });
    }

    /**
     * Builds a history request for the folder path starting at the stored modseq and logs the JSON
     * response.
     */
    public void fetchHistory() {
        String fetchHistoryUrl = ("https://www.googleapis.com/gmail/v1/users/" + this.folder.session().username() + "/history?labelId=" + this.folder.path() + "&startHistoryId=" + this.folder.getHighestModSeq() + "&metadataHeaders=Message-ID");
        kAccounts().executeGoogleApiRequest(fetchHistoryUrl, (json) -> {
            CCLog.i(TAG, json.toString());
        }, (error) -> {
        }, this.folder.session().username(), GoogleApiRequestType.GAPI_JSON);
    }

    /**
     * Downloads and indexes a single message, then trims redundant headers for this folder and for
     * the active view. The completion receives false when the folder, session or download fails.
     * An indexing exception is printed and the completion still receives true.
     */
    public void fetchUid(long uid, SyncCompletion completion) {

        if (this.folder == null || this.folder.session() == null) {
            completion.call(false);
            return;
        }

        CCIMAPFetchidUpdateBlock block = () -> {
            this.folder.purgeRedundantHeadersNow();
            kCore().withActiveFolder((folder) -> {
                // An outline view groups several folders, so its headers are regenerated; a plain
                // folder is trimmed instead.
                if (folder.isOutline()) {
                    ((CCFolderGroup) folder).generateHeadersNow();
                }
                else {
                    ((CCFolder) folder).purgeRedundantHeadersNow();
                }
            });
            completion.call(true);
        };

        // Exchange has no single-uid fetch here, so a one-element set goes through the batch quick
        // call.
        if (this.folder.session().useExchange) {
            CCUidSet uids = CCUidSet.newSet();
            uids.addIndex(uid);
            this.folder.session().exchange().quick(uids, (e, ids, folderIds, messages, flags) -> {
                if (e == null) {
                    try {
                        kIndex().indexMessages(messages, ids, folderIds, flags, folder, false, true);
                    }
                    catch (MessagingException e1) {
                        e1.printStackTrace();
                    }
                    block.call();
                }
                else {
                    completion.call(false);
                }
            });
        }
        else {
            this.folder.session().imap().fetchMessageData(this.folder.path(), uid, (e, data) -> {
                if (e != null || data == null) {
                    completion.call(false);
                    return;
                }
                try {
                    kIndex().indexMessages(data, CCNullSafety.newList(new Long[] { uid }), null, this.folder, false);
                }
                catch (MessagingException e1) {
                    e1.printStackTrace();
                }
                block.call();
            });
        }
    }

    /**
     * Downloads one batch and indexes it. Exchange indexes directly and advances
     * messagesDownloaded by the number of returned uids. IMAP marks the batch in flight and passes
     * the result to updateWithMessages, counting the whole requested set.
     */
    public void fetchUids(CCUidSet set, SyncCompletion completion) {

        if (this.folder == null || this.folder.session() == null) {
            completion.call(false);
            return;
        }

        if (this.folder.session().useExchange) {
            this.folder.session().exchange().quick(set, (e, uids, folders, messages, flags) -> {
                if (e == null) {
                    synchronized (this) {
                        this.missingUids.removeIndexes(set);
                    }
                    this.folder.messagesDownloaded += uids.size();
                    this.fetchStatus = "(" + this.folder.messagesDownloaded + " / " + this.folder.messagesToDownload + ") Parsing";

                    try {
                        kIndex().indexMessages(messages, uids, folders, flags, this.folder, false, true);
                    }
                    catch (MessagingException e1) {
                        e1.printStackTrace();
                    }
                    completion.call(true);
                    return;
                }
                // Resetting syncCount makes the next status pass run as a first sync and relist
                // every uid.
                this.syncCount = 0;
                this.fetchStatus = "(" + this.folder.messagesDownloaded + " / " + this.folder.messagesToDownload + ") Parsing (Error)";
                completion.call(false);
            });
            return;
        }

        // Replacing the in-flight set, not adding to it, means it holds only the batch currently
        // downloading.
        synchronized (this) {
            this.fetchingSet.clear();
            this.fetchingSet.addIndexes(set);
        }

        WeakReference weakSelf = new WeakReference<>(this);
        CCSession session = this.folder.session();

        if (session == null) {
            completion.call(false);
            return;
        }

        session.downloadImap().fetchWithUids(this.folder.path(), set, session.isGmail(), session.isProtonmail(), session.isOutlook(), (error, msgs, fetchedFlags, hostDeletedUids) -> {

            CCFolderIndex index = (CCFolderIndex) weakSelf.get();
            if (index == null) return;

            // The batch leaves the in-flight set on success or error so it can be queued again.
            synchronized (this) {
                this.fetchingSet.removeIndexes(set);
            }

            if (error != null) {
                index.syncCount = 0;
                index.fetchStatus = "(" + index.folder.messagesDownloaded + " / " + index.folder.messagesToDownload + ") : Parsing (Error)";
                completion.call(false);
                return;
            }

            // missingUids are cleared only after a successful download; on error they stay and are
            // requeued next sync.
            synchronized (this) {
                this.missingUids.removeIndexes(set);
            }
            index.folder.messagesDownloaded += set.size();

            try {
                index.updateWithMessages(new ArrayList<>(Arrays.asList(msgs)), fetchedFlags, hostDeletedUids);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            index.fetchStatus = "(" + index.folder.messagesDownloaded + " / " + index.folder.messagesToDownload + ") : Parsing (Finished)";
            completion.call(true);
        });
    }

    /**
     * Lists every uid in the folder and passes the list to updateWithUids. download chooses
     * whether the missing uids are queued, and resync whether flags are rechecked. Unread uids are
     * refreshed in parallel, except when folder or session is null.
     */
    public void fetchUidsAndDownload(boolean download, boolean resync) {

        this.syncStatus = "Fetching uids";

        if (this.folder == null || this.folder.session() == null) {
            this.complete(false);
            return;
        }

        // Sessions where isEarthlink() is true skip the uid listing and finish at once, but the
        // unread refresh below still runs.
        if (this.folder.session().isEarthlink()) {
            this.complete(false);
        }
        else {
            double start = kSystemTime();
            WeakReference weakSelf = new WeakReference<>(this);
            CCIMAPFetchUidsBlock block = (e, set) -> {
                CCFolderIndex folderIndex = (CCFolderIndex) weakSelf.get();
                if (folderIndex == null) return;
                if (e != null) {
                    CCLog.d(TAG, "Uids failed");
                    e.printStackTrace();
                    folderIndex.complete(false);
                }
                else {
                    double end = kSystemTime();
                    CCLog.d(TAG, "[" + folderIndex.folder.session().username() + "] Got all uids in " + (end - start));
                    // The first Exchange listing has no local max uid, so the listing's last index
                    // becomes the notification threshold.
                    if (this.folder.session().useExchange && this.folder.localSyncMaxMessageUid <= 0 && set.size() > 0) {
                        this.syncMinNotificationUid = set.lastIndex();
                    }
                    // Saved before updateWithUids so later partial syncs and quick flag syncs can
                    // reuse this listing.
                    this.syncedUids = set;
                    folderIndex.updateWithUids(set, download, resync);
                }
            };

            if (this.folder.session().useExchange) {
                this.folder.session().exchange().all(this.folder.exchangeFolderId, this.syncingLimit, block);
            }
            else {
                this.folder.session().imap().fetchAllUids(this.folder.path(), block);
            }
        }

        // One attempt only. The unread set is patched with local overrides before it is stored in
        // the realm.
        this.fetchUnread(1, null, (error, uids) -> {
            if (error != null) {
                error.printStackTrace();
                return;
            }
            this.unreadUids = uids;
            this.ensureFlagUids(uids);
            this.ensureReadUidsAreMarked();
            kRealm().ensureUnreadUids(uids, this.folder);
        });
    }

    /**
     * Retries on failure by calling itself with one fewer try; with numberOfTries 1 a failure
     * leads to a call with 0, which reports the error argument or a generic Error and no uids. The
     * exception from the failed attempt is not passed on.
     */
    public void fetchUnread(int numberOfTries, Error error, CCFolderIndexStatusBlock completion) {
        if (numberOfTries == 0) {
            completion.call(error != null ? error : new Error("com.canary.fetch : Search uids failed"), null);
            return;
        }

        double startTime = kSystemTime();
        WeakReference weakSelf = new WeakReference<>(this);
        CCIMAPFetchUidsBlock block = (e, uids) -> {
            CCFolderIndex index = (CCFolderIndex) weakSelf.get();
            if (index == null) return;
            if (e != null) {
                index.fetchUnread(numberOfTries - 1, error, completion);
            }
            else {
                this.log("[" + numberOfTries + "] Got unread in: " + (kSystemTime() - startTime) + "s");
                completion.call(null, uids);
            }
        };

        if (this.folder != null && this.folder.session() != null) {
            if (this.folder.session().useExchange) {
                this.folder.session().exchange().unseen(this.folder.exchangeFolderId, this.syncingLimit, block);
            }
            else {
                this.folder.session().imap().getUnreadMessage(this.folder.path(), block);
            }
        }
    }

    /**
     * Runs one unit of queued work per call, in this order: the newest download batch, then a
     * quick flag sync when allowed, then the newest flag-sync batch. When there is no work it
     * reports false with "(No Sync)". Quick sync reports true even when no flag sync is needed.
     */
    public void fetchWithCompletionBlock(SyncCompletion completion) {
        CCUidSet set = CCUidSet.newSet();
        synchronized (this) {
            // Popping under the lock keeps two callers from taking the same batch.
            if (this.fetchSubsets.size() > 0) {
                set = (CCUidSet) this.fetchSubsets.get(this.fetchSubsets.size() - 1);
                this.fetchSubsets.remove(this.fetchSubsets.size() - 1);
            }
        }
        if (set != null && set.size() > 0) {
            this.fetchStatus = "(" + this.folder.messagesDownloaded + " / " + this.folder.messagesToDownload + ") : Fetching";
            this.log("Fetching: " + set);
            this.fetchUids(set, completion);
        }
        else if (this.canUseQuickSync()) {
            this.quickSyncFlags(completion);
        }
        else {
            // Reached only when quick sync is unavailable, which is the only case in which
            // purgeFlags and updateWithSyncSet leave syncSubsets to drain.
            CCUidSet syncSet = CCUidSet.newSet();
            synchronized (this) {
                if (this.syncSubsets.size() > 0) {
                    syncSet = (CCUidSet) this.syncSubsets.get(this.syncSubsets.size() - 1);
                    this.syncSubsets.remove(this.syncSubsets.size() - 1);
                }
            }
            if (syncSet != null && syncSet.size() > 0) {
                this.fetchStatus = "(" + this.folder.flagsDownloaded + " / " + this.folder.flagsToDownload + ") : Syncing";
                this.syncUids(syncSet, completion);
            }
            else {
                this.fetchStatus = "(No Sync)";
                completion.call(false);
            }
        }
    }

    /**
     * Grows the window only when the last window is fully synced (limit() equals syncedLimit), the
     * server holds more messages than the window, and the folder isn't already registered for
     * status or server sync. The new limit() then differs from syncedLimit, so the next
     * updateWithStatus lists uids again.
     */
    public void incrementLimit() {
        if (this.limit() == this.syncedLimit && this.status != null && this.limit() < this.status.total && this.folder != null && !this.folder.isRegisteredForStatusSync.get() && !this.folder.isRegisteredForServerSync) {
            this.isIncremetingLimit = true;
            if (CanaryCorePreferencesManager.platformType == CCPlatformType.ANDROID) {
                this.folder.setLimitIncrement(this.folder.limitIncrement() + 50);
            }
            else {
                this.folder.setLimitIncrement(this.folder.limitIncrement() + 100);
            }
            this.folder.synchronizeServer();
            this.log("Incrementing limit");
        }
    }

    /**
     * Indexes headers keyed by uid, where each key's string form must parse as a long, giving
     * every message empty flags. It then refreshes headers and queues the same uids for a full
     * download on top of the existing queue.
     */
    public void indexAccumulatedHeaderDictionary(Map header) {
        ArrayList headersToParse = new ArrayList();
        ArrayList uidsToParse = new ArrayList();
        ArrayList flagsToParse = new ArrayList();
        CCUidSet uids = CCUidSet.newSet();
        for (Object uid : header.keySet()) {
            headersToParse.add(header.get(uid));
            long kUid = Long.parseLong(String.valueOf(uid));
            uidsToParse.add(kUid);
            flagsToParse.add(new Flags());
            uids.addIndex(kUid);
        }
        try {
            kIndex().indexMessages(headersToParse, uidsToParse, flagsToParse, this.folder, false);
        }
        catch (MessagingException e) {
            e.printStackTrace();
        }
        this.folder.purgeRedundantHeadersNow();
        kCore().withActiveFolder((folder) -> {
            if (folder.isOutline()) {
                ((CCFolderGroup) folder).generateHeadersNow();
            }
            else {
                ((CCFolder) folder).purgeRedundantHeadersNow();
            }
        });
        this.updateWithFetchSet(uids, true);
    }

    /**
     * The window is 400 plus the folder and session increments, capped by the server count:
     * increments of 100 and 0 give 500 with 10000 messages on the server, or 350 when the server
     * holds 350.
     */
    public int limit() {
        int sessionIncrement = 0;
        if (this.folder.session() != null) {
            sessionIncrement = this.folder.session().limitIncrement();
        }
        return Math.min((400 + this.folder.limitIncrement() + sessionIncrement), this.folder.serverMessageCount());
    }

    public void log(String msg) {
        CCLog.d(TAG, "[" + this.folder.toString() + "] " + msg);
    }

    /**
     * True while any download batch, flag batch or quick flag sync is still pending.
     */
    public synchronized boolean needsFetch() {
        return (this.fetchSubsets.size() > 0 || this.syncSubsets.size() > 0 || this.needsFlagSync);
    }

    /**
     * Drops every override stamped below the current syncCount and queues those uids for a server
     * flag recheck in batches of up to 501. For example, 1200 expired uids give batches of 501,
     * 501 and 198. With quick sync the batches are discarded because quickSyncFlags covers all
     * uids.
     */
    public void purgeFlags() {
        ArrayList subsets = new ArrayList();
        CCUidSet set = CCUidSet.newSet();
        // Removing entries during this loop relies on the constructor's ConcurrentHashMap, whose
        // key view allows removal while iterating.
        for (Long uid : (Set<Long>) this.flags.keySet()) {
            FlagState state = (FlagState) this.flags.get(uid);
            if (state.syncCount < this.syncCount) {
                this.flags.remove(uid);
                set.addIndex(uid);
                if (set.size() > SYNC_SUBSET_SIZE) {
                    subsets.add(set);
                    set = CCUidSet.newSet();
                }
            }
        }
        if (set.size() > 0) {
            subsets.add(set);
        }
        if (subsets.size() > 0) {
            if (!this.canUseQuickSync()) {
                synchronized (this) {
                    this.syncSubsets.addAll(subsets);
                }
            }
            kSync().synchronizeServerContentForFolder(this.folder, null);
        }
    }

    /**
     * One-shot flag refresh: the server returns only the flagged uids, and every uid in syncedUids
     * that has a link id is given FLAGGED when it is in that list and SEEN when it is missing from
     * unreadUids. Local overrides are applied before indexing.
     */
    public void quickSyncFlags(SyncCompletion completion) {
        if (!this.needsFlagSync) {
            this.fetchStatus = "Syncing (Not Needed)";
            completion.call(true);
        }
        else {
            // Cleared before the request so overlapping calls don't repeat it; an error leaves it
            // cleared until updateWithUids sets it again.
            this.needsFlagSync = false;
            WeakReference weakSelf = new WeakReference<>(this);
            this.folder.session().imap().getFlaggedMessage(this.folder.path(), (e, uids) -> {

                CCFolderIndex index = (CCFolderIndex) weakSelf.get();
                if (index == null) return;

                if (e != null) {
                    e.printStackTrace();
                    index.fetchStatus = "(" + index.folder.flagsDownloaded + " / " + index.folder.flagsToDownload + ") : Syncing (Error)";
                    CCSession session = index.folder.session();
                    if (session != null) {
                        CCLog.e("Sync uids failed: ", session.username());
                    }
                    completion.call(false);
                }
                else {
                    ArrayList contactIds = new ArrayList();
                    ArrayList linkIds = new ArrayList();
                    ArrayList flags = new ArrayList();
                    Map uidToLinkId = kKeys().uidToMidMap(index.folder);
                    CCUidSet syncedUids = index.syncedUids;
                    syncedUids.enumerateIndexes((uid) -> {
                        String linkId = (String) uidToLinkId.get(uid);
                        if (linkId != null) {
                            contactIds.add(uid);
                            Flags messageFlags = new Flags();
                            if (uids.containsIndex(uid)) {
                                messageFlags.add(Flags.Flag.FLAGGED);
                            }
                            // unreadUids comes from the last fetchUnread, so SEEN is only as
                            // current as that search.
                            if (!this.unreadUids.containsIndex(uid)) {
                                messageFlags.add(Flags.Flag.SEEN);
                            }
                            flags.add(messageFlags);
                            linkIds.add(linkId);
                        }
                    });

                    kIndex().indexUids(contactIds, linkIds, index.ensureFlags(flags, contactIds), false, index.folder);
                    index.fetchStatus = "(" + contactIds.size() + " / " + contactIds.size() + ") : Syncing (Finished)";
                    completion.call(true);
                }
            });
        }
    }

    /**
     * Makes the next updateWithStatus take the first-sync branch and list every uid.
     */
    public void resetSyncCount() {
        this.syncCount = 0;
    }

    /**
     * Rebuilds the download queue after the search results change. It collects the newest synced
     * uids up to syncingLimit, plus search-index uids that aren't stored locally, plus
     * missingUids, minus the batch in flight. The result replaces any queued batches.
     */
    public synchronized void searchSetDidChange() {
        CCUidSet filesystemUids = CCUidSet.newSet();
        filesystemUids.addIndexes(this.folder.localUids());

        int limit = this.syncingLimit;
        boolean useExchange = (this.folder.session() != null && this.folder.session().useExchange);
        CCUidSet uidsToUpdate = CCUidSet.newSet();

        CCUidSet updatedUids = CCUidSet.newSet();

        // The second lambda is the stop condition; it turns true once limit uids have been
        // visited, and never for Exchange sessions.
        this.syncedUids.reverseEnumerateIndexes((uid) -> {
            updatedUids.addIndex(uid);
            if (!filesystemUids.containsIndex(uid)) {
                uidsToUpdate.addIndex(uid);
            }
        }, () -> (!useExchange && updatedUids.size() >= limit));

        this.searchIndex.enumerateIndexes((uid) -> {
            if (!filesystemUids.containsIndex(uid)) {
                uidsToUpdate.addIndex(uid);
            }
        });

        this.missingUids.enumerateIndexes((uid) -> {
            uidsToUpdate.addIndex(uid);
        });

        this.fetchingSet.enumerateIndexes((uid) -> {
            uidsToUpdate.removeIndex(uid);
        });

        this.updateWithFetchSet(uidsToUpdate, false);
    }

    /**
     * Syncs flags for one batch. Exchange results are patched with overrides and indexed in the
     * callback. IMAP results run on the serial executor, so merges happen one at a time and off
     * the network callback. flagsDownloaded grows by the batch size only on success.
     */
    public void syncUids(CCUidSet set, SyncCompletion completion) {

        if (this.folder == null || this.folder.session() == null) {
            completion.call(false);
            return;
        }

        if (this.folder.session().useExchange) {
            WeakReference weakSelf = new WeakReference<>(this);
            this.folder.session().exchange().flags(this.folder.exchangeFolderId, set, (e, uids, flags, remoteUids) -> {

                CCFolderIndex index = (CCFolderIndex) weakSelf.get();
                if (index == null) return;

                if (e == null) {
                    index.folder.flagsDownloaded += set.size();
                    ArrayList ensuredFlags = index.ensureFlags(flags, uids);
                    kIndex().indexUids(uids, remoteUids, ensuredFlags, this.folder);
                    index.fetchStatus = "(" + index.folder.flagsDownloaded + " / " + index.folder.flagsToDownload + ") : Syncing (Finished)";
                    completion.call(true);
                }
                else {
                    fetchStatus = "(" + this.folder.flagsDownloaded + " / " + this.folder.flagsToDownload + ") : Syncing (Error)";
                    completion.call(false);
                }
            });
            return;
        }

        WeakReference weakSelf = new WeakReference<>(this);
        this.folder.session().imap().syncWithUids(this.folder.path(), set, this.folder.session().isGmail(), this.folder.session().isProtonmail(), this.folder.session().isOutlook(), (e, data, flags, vanished) -> this.executor.executeAsync(() -> {

            CCFolderIndex index = (CCFolderIndex) weakSelf.get();
            if (index == null) return;

            if (e != null) {
                e.printStackTrace();
                index.fetchStatus = "(" + index.folder.flagsDownloaded + " / " + index.folder.flagsToDownload + ") : Syncing (Error)";
                CCSession session = index.folder.session();
                if (session != null) {
                    CCLog.e("Sync uids failed: ", session.username());
                }
                completion.call(false);
            }
            else {
                index.folder.flagsDownloaded += set.size();
                index.updateWithFlags(new ArrayList<>(Arrays.asList(data)), flags);
                index.fetchStatus = "(" + index.folder.flagsDownloaded + " / " + index.folder.flagsToDownload + ") : Syncing (Finished)";
                completion.call(true);
            }
        }));
    }

    /**
     * Entry point for a status-driven sync. It rejects a call while a sync is running or within 2
     * time units of notifStart, while notification downloads settle. On success it stores the
     * completion for complete() to call once.
     */
    public void syncWithCompletionBlock(SyncCompletion completion) throws Exception {

        if (this.isSyncing || kSystemTime() - this.notifStart < 2) {
            completion.call(false);
            return;
        }
        this.isSyncing = true;
        this.syncCompletion = completion;
        this.syncStatus = "Fetching status";

        // Each check calls complete(false) before throwing, so the caller gets the false
        // completion as well as the exception and isSyncing is reset.
        if (this.folder.path() == null) {
            this.complete(false);
            throw new Exception("Path missing for folder sync");
        }

        if (this.folder.session() == null) {
            this.complete(false);
            throw new Exception("Session missing for folder sync");
        }

        if (this.folder.session().useExchange) {
            if (this.folder.session().exchangeUsername == null) {
                this.complete(false);
                throw new Exception("Username missing for folder sync");
            }
            if (this.folder.session().exchangeServiceEndpoint == null) {
                this.complete(false);
                throw new Exception("Hostname missing for folder sync");
            }
        }
        else {
            if (this.folder.session().imap().getProperty(CCProperties.kImapPropertyUser) == null) {
                this.complete(false);
                throw new Exception("Username missing for folder sync");
            }
            if (this.folder.session().imap().getProperty(CCProperties.kImapPropertyHost) == null) {
                this.complete(false);
                throw new Exception("Hostname missing for folder sync");
            }
        }

        kSystemTime();
        if (this.folder != null && this.folder.session() != null) {
            WeakReference weakSelf = new WeakReference<>(this);
            if (this.folder.session().useExchange) {
                this.folder.session().exchange().status(this.folder.exchangeFolderId, (e, status) -> {
                    CCFolderIndex index = (CCFolderIndex) weakSelf.get();
                    if (index == null) return;
                    if (e != null) {
                        this.complete(false);
                        return;
                    }
                    index.updateWithStatus(status);
                });
            }
            else {
                this.folder.session().imap().getStatus(this.folder.path(), (e, status) -> {
                    CCFolderIndex index = (CCFolderIndex) weakSelf.get();
                    if (index == null) return;
                    if (e != null) {
                        e.printStackTrace();
                        this.complete(false);
                        return;
                    }
                    // The folder or session can be cleared while the status request runs, so they
                    // are checked again before use.
                    if (this.folder == null || this.folder.session() == null) {
                        this.complete(false);
                        return;
                    }
                    index.updateWithStatus(status);
                });
            }
        }
        else {
            this.complete(false);
        }
    }

    /**
     * Splits a uid set into download batches that skip in-flight uids. combine true appends
     * batches and adds the full set size to messagesToDownload. combine false replaces the queue
     * and restarts the counters, keeping messagesDownloaded only while the last run is unfinished:
     * with 30 of 80 done and 60 new uids the counters become 30 of 90, and with 80 of 80 done they
     * become 0 of 60.
     */
    public void updateWithFetchSet(CCUidSet set, boolean combine) {

        CCSession session = this.folder.session();
        int subsetSize = FETCH_SUBSET_SIZE;

        if (set.size() > 0) {
            this.log("Fetch set: " + set);
            if (session != null) {
                // The download connection reselects the folder before new batches so it sees
                // current server state.
                session.downloadImap().reselect(this.folder.path());
            }
        }

        if (session != null && (session.useExchange || session.isProtonmail())) {
            subsetSize = 20;
        }

        ArrayList subsets;
        synchronized (this) {
            subsets = set.subSets((uid) -> !this.fetchingSet.containsIndex(uid), subsetSize, 20);
        }
        synchronized (this) {
            if (!combine) {
                this.fetchSubsets.clear();
            }
            this.fetchSubsets.addAll(subsets);
        }
        if (combine) {
            this.folder.messagesToDownload += set.size();
        }
        else {
            float downloadedMessages = 0;

            if (this.folder.messagesDownloaded < this.folder.messagesToDownload) {
                downloadedMessages = this.folder.messagesDownloaded;
            }
            this.folder.messagesToDownload = (int) (downloadedMessages + set.size());
            this.folder.messagesDownloaded = (int) downloadedMessages;
        }
        // Asks the sync manager to drain the queue, which leads back to fetchWithCompletionBlock.
        kSync().synchronizeServerContentForFolder(this.folder, null);
    }

    /**
     * flags holds message objects in the same order as uids, despite its name; overrides are
     * applied before indexing.
     */
    public void updateWithFlags(ArrayList flags, ArrayList<Long> uids) {
        this.fetchStatus = "(" + this.folder.flagsDownloaded + " / " + this.folder.flagsToDownload + ") : Merging";
        this.ensureFlagStates(flags, uids);
        kIndex().indexFlags(flags, uids, this.folder);
    }

    /**
     * fetchedFlags holds the uids in message order. Messages flagged DELETED are removed instead
     * of indexed, together with the uids in staleUids, and a message whose flags cannot be read is
     * skipped entirely. New messages are indexed asynchronously.
     */
    public void updateWithMessages(ArrayList messages, ArrayList<Long> fetchedFlags, CCUidSet staleUids) {
        this.fetchStatus = "(" + this.folder.messagesDownloaded + " / " + this.folder.messagesToDownload + ") : Parsing";
        CCUidSet deletedUids = CCUidSet.newSet();
        ArrayList newMessages = new ArrayList();
        ArrayList newFlags = new ArrayList();
        for (int i = 0; i < messages.size(); i++) {
            IMAPMessage message = (IMAPMessage) messages.get(i);
            long uid = fetchedFlags.get(i);
            try {
                boolean isDeleted = message.getFlags().contains(Flags.Flag.DELETED);
                if (isDeleted) {
                    deletedUids.addIndex(uid);
                }
                else {
                    newMessages.add(message);
                    newFlags.add(uid);
                }
            }
            catch (MessagingException e) {
                e.printStackTrace();
            }
        }
        deletedUids.addIndexes(staleUids);
        try {
            kIndex().indexMessagesAsync(newMessages, newFlags, this.folder);
        }
        catch (MessagingException e) {
            e.printStackTrace();
        }
        try {
            kIndex().indexStaleUids(deletedUids, this.folder);
        }
        catch (Exception e) {
            CCLog.e("INDEX", "[" + this.folder.path() + "] Failed to index stale uids: " + e, e);
        }
    }

    /**
     * Downloads messages named by push notifications. Keys are uids, or Exchange id strings hashed
     * into uids, and values are notification ids passed to the fetch. Uids not yet stored locally,
     * plus missingUids, are fetched one by one, indexed, and then queued with the regular
     * downloads before the active view refreshes.
     */
    public void updateWithNotificationIds(Map uidEmid) {
        if (uidEmid == null || uidEmid.size() == 0) {
            return;
        }
        CCUidSet ids = CCUidSet.newSet();
        Map notificationIdMap = new ConcurrentHashMap();
        if (this.folder.session().useExchange) {
            uidEmid.keySet().forEach((eid) -> {
                long uid = EID_TO_HASH((String) eid);
                ids.addIndex(uid);
                notificationIdMap.put(uid, uidEmid.get(eid));
            });
        }
        else {
            uidEmid.keySet().forEach((uid) -> {
                ids.addIndex((long) uid);
                notificationIdMap.put(uid, uidEmid.get(uid));
            });
        }

        this.syncStatus = "Fetching notification uids";
        this.log("[Notification] Uids: " + ids);
        this.folder.updateInitialCounts();
        CCUidSet uidsToFetch = CCUidSet.newSet();
        CCUidSet localUids = CCUidSet.newSet();
        localUids.addIndexes(this.folder.localUids());

        ids.enumerateIndexes((index) -> {
            if (!localUids.containsIndex(index)) {
                uidsToFetch.addIndex(index);
            }
        });
        synchronized (this) {
            uidsToFetch.addIndexes(this.missingUids);
        }
        // Starting notification fetches blocks syncWithCompletionBlock for a short time so a
        // status sync doesn't race these downloads.
        if (uidsToFetch.size() > 0) {
            notifStart = kSystemTime();
        }

        //Disable for now
        if (USE_ONLY_FETCH > 0) {
            this.updateWithFetchSet(uidsToFetch, true);
            kCore().withActiveFolder((obj) -> {
                obj.refresh();
                obj.synchronizeQuickly();
            });
        }
        else {

            if (uidsToFetch.size() > 0) {
                // Each fetch increments the counter before it starts and decrements it on every
                // callback path, including failures, so the counter's action follows the last
                // fetch and clears notifStart.
                CCAtomicCounter counter = new CCAtomicCounter(() -> {
                    this.updateWithFetchSet(uidsToFetch, true);
                    this.notifStart = 0;

                    kCore().withActiveFolder((obj) -> {
                        obj.refresh();
                        obj.synchronizeQuickly();
                    });
                });
                boolean useExchange = this.folder.session().useExchange;

                uidsToFetch.enumerateIndexes((uid) -> {
                    counter.incrementCounter();
                    double start = kSystemTime();
                    this.log("[Notification] Fetching email: " + uid);
                    Object messageId = (useExchange ? HASH_TO_EID(uid) : uid);
                    kNotifier().fetchEML(messageId, this.folder.session(), String.valueOf(notificationIdMap.get(uid)), (emid, eml) -> {
                        double end = kSystemTime();
                        this.log("[Notification][" + (end - start) + "] Fetched email: " + uid);
                        if (eml != null && emid != null && !nullSafeEquals(emid, "error")) {
                            long newUid = 0;

                            try {
                                // The uid is taken from the id returned with the email, not the
                                // requested one, and Exchange ids are hashed again. A non-numeric
                                // IMAP id skips indexing but still decrements the counter.
                                newUid = (useExchange ? EID_TO_HASH(String.valueOf(emid)) : Long.parseLong(String.valueOf(emid)));
                                byte[] bytes = eml.getBytes();
                                try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
                                    // A MimeMessage built with a null mail session, from the raw
                                    // message bytes.
                                    MimeMessage message = new MimeMessage(null, stream);
                                    kIndex().indexMessages(CCNullSafety.newList(new MimeMessage[] { message }), CCNullSafety.newList(new Long[] { newUid }), this.folder, false);
                                }
                                catch (MessagingException | IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        }
                        counter.decrementCounter();
                    });
                });
            }
            else {
                kCore().withActiveFolder((obj) -> {
                    obj.refresh();
                    obj.synchronizeQuickly();
                });
            }
        }
    }

    /**
     * Handles a CONDSTORE change list. Changed messages already stored locally get flag updates,
     * unknown ones are queued for download with missingUids, and DELETED messages and the server's
     * vanished uids are removed. A full uid listing follows so the window and stale checks still
     * run.
     */
    public void updateWithServerMessages(ArrayList messages, CCUidSet deletedUids) {
        this.syncStatus = "Processing uids";
        kKeys().updateCountsForFolder(this.folder, true);
        CCUidSet uidsToFetch = CCUidSet.newSet();
        CCUidSet vanishedUids = CCUidSet.newSet();
        ArrayList existingMessages = new ArrayList();
        CCUidSet minimumSet = CCUidSet.newSet();
        CCUidSet localUids = CCUidSet.newSet();
        localUids.addIndexes(this.folder.localUids());
        ArrayList existingFlags = new ArrayList();

        Iterator iterator = messages.iterator();
        while (iterator.hasNext()) {
            IMAPMessage message = (IMAPMessage) iterator.next();
            long uid = 0;
            // The uid comes from the message's own folder through the UIDFolder interface; if that
            // fails the uid stays 0.
            Folder messageFolder = message.getFolder();
            UIDFolder uidFolder = ((UIDFolder) messageFolder);

            try {
                uid = ((long) uidFolder.getUID(message));
            }
            catch (MessagingException me) {
                me.printStackTrace();
            }

            try {
                if (message.getFlags().contains(Flags.Flag.DELETED)) {
                    vanishedUids.addIndex(uid);
                    continue;
                }
            }
            catch (MessagingException me) {
                me.printStackTrace();
            }
            minimumSet.addIndex(uid);

            if (localUids.containsIndex(uid)) {
                existingMessages.add(message);
                existingFlags.add(uid);
            }
            else {
                uidsToFetch.addIndex(uid);
            }
        }

        synchronized (this) {
            uidsToFetch.addIndexes(this.missingUids);
        }

        vanishedUids.addIndexes(deletedUids);

        this.updateWithFetchSet(uidsToFetch, true);

        this.syncStatus = "Updating flags";
        this.ensureFlagStates(existingMessages, existingFlags);
        // Overrides are applied just before, so a pending local read/unread choice isn't
        // overwritten by this server data.
        kIndex().indexFlags(existingMessages, existingFlags, this.folder, true);

        this.syncStatus = "Deleting old messages";
        try {
            kIndex().indexStaleUids(vanishedUids, this.folder);
        }
        catch (Exception e) {
            CCLog.e("INDEX", "[" + this.folder.path() + "] Failed to index stale uids: " + e, e);
        }

        this.fetchUidsAndDownload(true, false);
    }

    /**
     * Stores the new status, updates the folder's counts, unread total, uid validity and
     * notification threshold, and chooses the sync path. The threshold is the larger of the local
     * max uid and uidnext - 1: with 990 and 1001 it becomes 1000. The work-free path needs server
     * CONDSTORE with a nonzero modseq, so without it every status leads to a fetch.
     */
    public void updateWithStatus(Status status) {

        this.status = status;

        if (!this.hasCheckedTruncatedUids) {
            this.hasCheckedTruncatedUids = true;
            // A positive count from the one-time truncated-uid reindex changes local data, so
            // counts are rebuilt and missingUids is emptied.
            if (kKeys().reindexFolderWithTruncatedUids(this.folder) > 0) {
                kKeys().updateCountsForFolder(this.folder, true);
                this.missingUids = CCUidSet.newSet();
            }
        }

        this.syncedMessageCount = status.total;
        if (this.folder.serverMessageCount() != this.syncedMessageCount) {
            if (this.folder.session().useExchange && this.folder.type() == 1 && this.folder.serverMessageCount() > 0 && this.folder.serverMessageCount() < this.syncedMessageCount) {
                this.isMessageCountChange = true;
            }
            this.folder.setServerMessageCount(this.syncedMessageCount);
        }
        this.lastUpdated = new Date();
        this.folder.totalServerSyncMessages = this.limit();
        // Taken after the server count is updated, because limit() is capped by that count.
        this.syncingLimit = this.limit();

        this.folder.setUidValidaity(status.uidvalidity);

        if (this.folder.serverUnreadEmails() != status.unseen) {
            this.folder.setServerUnreadEmails(status.unseen);
            kViews().refreshFolderSelectionView();
        }

        this.folder.notificationMinUid = Math.max(this.folder.localSyncMaxMessageUid, (status.uidnext - 1));

        //Things that cause full syncs
        boolean isIncrementLimitChange = (this.syncedLimit != this.syncingLimit);

        // Uses the local max uid when one exists, else uidnext.
        this.syncMinNotificationUid = (this.folder.localSyncMaxMessageUid > 0 ? this.folder.localSyncMaxMessageUid : status.uidnext);
        boolean hasRemoteModseq = (this.folder.session().supportsCondstore() && status.highestmodseq > 0);
        boolean isModseqChange = (this.folder.getHighestModSeq() != status.highestmodseq && hasRemoteModseq);
        boolean isFirstSync = (this.syncCount == 0);
        boolean isIdleChange = (this.folder.idleSyncs > 0);
        boolean isFlagModseqChange = (this.syncFlagModseq != this.folder.flagSyncModseq && !hasRemoteModseq);
        boolean isSearchModseqChange = (this.syncSearchModseq != this.folder.searchModseq);
        // The stored flag is read and cleared here; the flag- and search-change branches set it
        // again so complete() requests a follow-up full pass.
        boolean needsFullSync = this.needsFullSync;
        this.needsFullSync = false;

        if (this.folder.session() != null && (this.folder.session().useExchange || this.folder.session().isMSAL())) {
            if (this.missingUids.size() > 0) {
                CCLog.e(TAG, "Found missing uids. Should not happen: " + this.missingUids);
                this.missingUids = CCUidSet.newSet();
            }
        }
        else {
            // Outside Exchange and MSAL sessions, missing uids are handled like a search change
            // and are fetched through updateWithUids.
            isSearchModseqChange |= (this.missingUids.size() > 0);
        }

        if (!isModseqChange && !isIdleChange && !isFlagModseqChange && !isSearchModseqChange && hasRemoteModseq && !isIncrementLimitChange && !isFirstSync && !needsFullSync) {

            //Nothing changed, count the sync and finish
            this.syncCount++;
            // Counting the sync first lets purgeFlags expire overrides that outlived their stamp.
            purgeFlags();
            this.folder.setHasCompletedInitialSync(true);
            this.complete(false);
        }
        else {
            // Order matters: a first sync lists everything, a modseq change uses the cheaper
            // change list, and flag or search changes reuse syncedUids without listing again. An
            // idle change or a pending full sync always lists all uids.
            if (isFirstSync) {
                this.fetchUidsAndDownload(true, false);
            }
            else if (isModseqChange) {
                this.fetchCondstoreUidsAndFlags();
            }
            else if (!needsFullSync && !isIdleChange) {
                if (isIncrementLimitChange) {
                    this.fetchUidsAndDownload(true, false);
                }
                else if (isFlagModseqChange) {
                    this.syncModseqSet = CCUidSet.newSet();
                    if (this.syncedUids != null) {
                        this.updateWithUids(this.syncedUids, false, true);
                    }
                    else {
                        this.fetchUidsAndDownload(false, true);
                    }
                    this.needsFullSync = true;
                }
                else if (isSearchModseqChange) {
                    this.updateWithUids(this.syncedUids, true, false);
                    this.needsFullSync = true;
                }
                else {
                    this.fetchUidsAndDownload(true, true);
                }
            }
            else {
                this.fetchUidsAndDownload(true, false);
            }
        }
    }

    /**
     * Queues flag-sync batches of up to SYNC_SUBSET_SIZE for every uid in the set. combine false
     * replaces the queue and restarts flag progress at 0 of the set size; combine true adds the
     * batches and their size.
     */
    public void updateWithSyncSet(CCUidSet set, boolean combine) {
        ArrayList subsets = new ArrayList();
        subsets.addAll(set.subSets((uid) -> true, SYNC_SUBSET_SIZE));
        synchronized (this) {
            if (!combine) {
                this.syncSubsets.clear();
            }
            this.syncSubsets.addAll(subsets);
        }
        if (combine) {
            this.folder.flagsToDownload += set.size();
        }
        else {
            this.folder.flagsToDownload = set.size();
            this.folder.flagsDownloaded = 0;
        }
        kSync().synchronizeServerContentForFolder(this.folder, null);
    }

    /**
     * Compares a full server uid listing with local storage. It walks uids from newest to oldest
     * within the sync window: local uids at or above visibleMinUid are queued for flag sync, the
     * rest are downloaded. Local uids absent from the listing, the search index and drafts are
     * deleted. It then records modseq and limit snapshots and completes the sync.
     */
    public void updateWithUids(CCUidSet set, boolean sync, boolean syncFlags) {
        this.syncStatus = "Processing uids";
        kKeys().updateCountsForFolder(this.folder, true);
        CCUidSet uidsToFetch = CCUidSet.newSet();
        CCUidSet serverFilesystemUids = CCUidSet.newSet();
        CCUidSet staleUids = CCUidSet.newSet();
        CCUidSet minimumSet = CCUidSet.newSet();
        CCUidSet localUids = CCUidSet.newSet();
        localUids.addIndexes(this.folder.localUids());

        // Uids below visibleMinUid are not flag-synced, which keeps the flag batches to the
        // visible range.
        long minimumUid = this.folder.visibleMinUid;
        int limit = this.syncingLimit;
        boolean useExchange = this.folder.session().useExchange;

        set.reverseEnumerateIndexes((uid) -> {
            minimumSet.addIndex(uid);
            if (localUids.containsIndex(uid)) {
                if (uid >= minimumUid) {
                    serverFilesystemUids.addIndex(uid);
                }
                return;
            }
            uidsToFetch.addIndex(uid);
        }, () -> (!useExchange && minimumSet.size() >= limit));

        this.searchIndex.enumerateIndexes((uid) -> {
            if (!localUids.containsIndex(uid)) {
                uidsToFetch.addIndex(uid);
            }
        });

        synchronized (this) {
            uidsToFetch.addIndexes(this.missingUids);
        }

        CCUidSet draftUids = this.folder.draftUids;
        // The stale check uses the whole listing, not the capped window, so older local messages
        // that still exist on the server are kept.
        localUids.enumerateIndexes((uid) -> {
            if (!set.containsIndex(uid) && !this.searchIndex.containsIndex(uid) && !draftUids.containsIndex(uid)) {
                staleUids.addIndex(uid);
            }
        });

        if (sync) {
            try {
                this.updateWithFetchSet(uidsToFetch, false);
            }
            catch (Exception e) {
                CCLog.e("[INDEX]", "Failed to update with fetch set");
            }
            // Marks the window as synced, which clears the increment-limit trigger and allows
            // incrementLimit to grow it again.
            this.syncedLimit = this.syncingLimit;
            this.isIncremetingLimit = false;
        }

        if (syncFlags) {
            // With quick sync one flag pass is flagged and requested; otherwise the visible local
            // uids are queued in SYNC_SUBSET_SIZE batches.
            if (this.canUseQuickSync()) {
                this.needsFlagSync = true;
                kSync().synchronizeServerContentForFolder(this.folder, null);
            }
            else {
                this.updateWithSyncSet(serverFilesystemUids, false);
            }
        }

        this.syncStatus = "Deleting old messages";
        try {
            kIndex().indexStaleUids(staleUids, this.folder);
        }
        catch (Exception e) {
            CCLog.e("INDEX", "[" + this.folder.path() + "] Failed to index stale uids: " + e, e);
        }

        // Reads this.status, so updateWithStatus must have run first; the modseq is stored
        // narrowed to int.
        this.log("Updating modseq: " + this.folder.getHighestModSeq() + " -> " + this.status.highestmodseq);
        this.folder.setHighestModSeq((int) this.status.highestmodseq);
        this.syncFlagModseq = this.folder.flagSyncModseq;
        this.syncSearchModseq = this.folder.searchModseq;
        // Counts the sync before purgeFlags so overrides stamped for this sync can expire.
        this.syncCount++;
        this.folder.movingMids.clear();
        this.purgeFlags();
        kKeys().purgeLocalKeysForFolder(this.folder);
        kKeys().updateCountsForFolder(this.folder, true);

        CCLog.d(TAG, "[" + this.folder.path() + "] updateWithUids completed");

        // complete(true) marks the initial sync done and, when needsFullSync is set, requests
        // another status pass from its main-thread task.
        this.complete(true);
        kSync().synchronizeIdleContentForFolder(this.folder);
    }
}
