/*
 * Models one mail conversation: a set of message ids (mids) under one thread id and account
 * session, from which it derives, through the shared header and key caches, the visible messages,
 * root header, combined flags, times and list-row data. A view for a given active type is a
 * snapshot: a second CCThread made lazily by snapshotForType, stored in snapshots, and refreshed
 * by validate whenever the key cache's modseq for the tid differs from refreshModseq. Setters for
 * pin, wake and follow-up state push each new value into every snapshot, and modseq() sums the
 * wake, pin and key counters, so any of those changes shows up as a new modseq. messageHeaders is
 * a reference-counted buffer, so requestHeaders and finishedWithHeaders must be called in pairs.
 * Flag changes update the local key cache, send per-folder UID sets to the sync manager and then
 * notify the active manager. serializableDict and the map constructor round-trip the persisted
 * fields.
 */
package objects;

import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreKeyCache;

import classes.CCUidSet;
import classes.SortedArray;
import classes.TimeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Flags;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import managers.CCFeatureType;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreLinkManager;
import managers.CanaryCoreSendLaterManager;
import managers.CanaryCoreSendingManager;
import managers.CanaryCoreUtilitiesManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.server.CanaryCoreTrackingManager;

import objects.blocks.CCThreadSnapshotEnumerationBlock;

import org.json.JSONException;

import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;
import shared.CCResourceManager;

public class CCThread {

    /**
     * Shared by every instance; each call to baseComparator overwrites it with a new newest-first
     * comparator.
     */
    public static Comparator newestFirstComparator;
    /**
     * Memo for latestHeader(); addMidToThread and cleanup reset it to null so the next call
     * recomputes it.
     */
    public CCHeader cachedLatestHeader;
    /**
     * Holds the vague date label from the last refresh. It stays null for the Today and Yesterday
     * labels, so section() works those out again on each call.
     */
    public String cachedSection;
    /**
     * For type 1, the newest received time of a message not sent by self. Zero means
     * receivedTime() falls through to the root header.
     */
    public long cachedTime;
    public Comparator comparator;
    /**
     * Visible subset of mids chosen by ensureRootHeaderForType. It is null before the first
     * refresh and after cleanup; while null, numVisibleHeader counts all mids and visibleMids
     * returns an empty list.
     */
    public CCThreadSafeSet filteredMids;
    public double followupTime;
    public boolean hasDrafts;
    public Set headerIds;
    public boolean isActiveThread;
    public boolean isPersistent;
    public boolean isPinned;
    public boolean isSnapshot;
    public double lastOpenTime;
    /**
     * Set to modseq() each time getIpcData builds a row, so it records which state was last turned
     * into display data.
     */
    public long lastRenderedModseq;
    /**
     * Ordered by comparator (newest receivedTime first). Its monitor also guards requests, and it
     * holds data only between requestHeaders and the matching finishedWithHeaders.
     */
    public SortedArray messageHeaders;
    public ConcurrentHashMap modseqs;
    public boolean needsDeletion;
    public boolean needsUpdate;
    public long pinModseq;
    public long receivedTime;
    /**
     * Count of outstanding requestHeaders calls. It is read and changed only while holding the
     * messageHeaders lock.
     */
    public int requests;
    public CCHeader rootHeader;
    private String rootMid;
    /**
     * Keyed by active type. Only a non-snapshot thread fills it; enumerateSnapshots returns at
     * once for snapshots.
     */
    public ConcurrentHashMap<Integer, CCThread> snapshots;
    public int threadType;
    private long wakeModseq;
    /**
     * Seconds value compared with the snooze manager's clocks; receivedTime() reports at least
     * this value whenever it uses the cached or root time.
     */
    private double wakeTime;
    public boolean wasAsleep;
    public long tid;
    public Set<String> mids;
    public String session;
    /**
     * Key-cache modseq seen at the last refresh. Setting it to -1 marks the derived state stale,
     * so the next validate that reads a different key modseq reruns refresh.
     */
    public int refreshModseq;
    /**
     * Selects which isMid rules and root choice apply. Snapshots are keyed by it, and while it is
     * -100 allVisibleHeaders returns all headers.
     */
    private int activeType;

    public int category;

    /**
     * Unlike the map constructor, this leaves activeType and refreshModseq at their default of 0.
     * Snapshot creation overwrites both right away.
     */
    public CCThread(long tid, String session) {
        this.tid = tid;
        this.mids = Collections.synchronizedSet(new HashSet<String>());
        this.session = session;
        initialize();
    }

    /**
     * Rebuilds a thread from the map produced by serializableDict. tid and cat default to 0 when
     * absent, and the map must hold an ArrayList of strings under mids.
     */
    public CCThread(ConcurrentHashMap map) {
        this.initialize();

        final long tid = CCNullSafety.getMap(map, "tid", 0l);
        final ArrayList mids = (ArrayList) CCNullSafety.getMap(map, "mids");
        final String session = (String) CCNullSafety.getMap(map, "session");
        final String rootMid = (String) CCNullSafety.getMap(map, "rootMid");
        final int cat = CCNullSafety.getMap(map, "cat", 0);

        this.tid = tid;
        this.mids = Collections.synchronizedSet(new HashSet<String>());
        this.session = session;
        
        for (final String mid : ((ArrayList<String>) mids)) {
            this.mids.add(mid);
        }

        // Besides storing the id, setRootMid loads rootHeader from the header cache.
        setRootMid(rootMid);
        // isPinned is already false here, so this call changes nothing and does not bump the pin
        // modseq.
        setIsPinned(false);

        this.refreshModseq = -1;
        this.activeType = -100;
        // Only positive categories are restored, matching serializableDict, which writes cat only
        // when it is above zero.
        if (cat > 0)
            this.category = cat;
    }

    /**
     * Runs block for every (type, snapshot) pair while holding this thread's lock. The
     * synchronized setters that call it already hold that lock, and Java monitors are reentrant,
     * so this does not deadlock.
     */
    private void enumerateSnapshots(final CCThreadSnapshotEnumerationBlock block) {
        if (this.isSnapshot)
            return;

        synchronized (this) {
            this.snapshots().forEach((key, value) -> block.call((Integer) key, (CCThread) value));
        }
    }

    /**
     * Picks the row's time text in priority order: a future wake time gives a Wakes label, then a
     * pending send-later gives a Send Later prefix, otherwise the plain date description of date.
     */
    private String getTimeStamp(Date date) {
        if (this.wakeTime() > CanaryCoreSnoozeManager.kCurrTime()) {
            return CCLocalizationManager.STR(LocalStrings.Wakes) + CanaryCoreUtilitiesManager.kUtils()
                    .dateDescription(TimeConverter.getInstance().secondsToDate(this.wakeTime()));
        }
        if (this.isThreadScheduled()) {
            return CCLocalizationManager.STR(LocalStrings.Send_Later) + ": "
                    + CanaryCoreUtilitiesManager.kUtils().dateDescription(date);
        }
        return CanaryCoreUtilitiesManager.kUtils().dateDescription(date);
    }

    /**
     * Goes through snapshotForType, so each call may create the snapshot for activeType and always
     * revalidates it. Callers that use it several times, such as getIpcData, repeat that work.
     */
    public CCThread activeThread() {
        return this.snapshotForType(this.activeType());
    }

    public int activeType() {
        return this.activeType;
    }

    /**
     * Scans every mid's cached header for the largest receivedTime, truncating it to long. When
     * none is above zero, it returns System.currentTimeMillis() instead.
     */
    public long actualReceivedTime() {
        double latestTime = 0.0D;
        for (String mid : this.mids) {
            CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
            if (header.receivedTime > latestTime) {
                latestTime = header.receivedTime;
            }
        }

        if (latestTime > 0.0D) {
            return Double.valueOf(latestTime).longValue();
        }
        return System.currentTimeMillis();
    }

    /**
     * Groups the UIDs of every valid key of every mid by folder, and updates the local key cache
     * for each mid as it goes. Example: mid A with INBOX uid 5 and Archive uid 9, plus mid B with
     * INBOX uid 7, gives {INBOX:{5,7}, Archive:{9}}, which becomes two server calls.
     */
    public void addFlag(Flags flags) {
        final ConcurrentHashMap uidsByFolder = new ConcurrentHashMap();
        for (String mid : this.iterableMids()) {
            for (final CCKey key : CanaryCoreKeyCache.kKeys().validKeysForMid(mid)) {
                if (uidsByFolder.get(key.folder) == null) {
                    uidsByFolder.put(key.folder, CCUidSet.newSet());
                }

                ((CCUidSet) uidsByFolder.get(key.folder)).addIndex(key.uid);
            }

            CanaryCoreKeyCache.kKeys().addFlag(flags, mid, false);
        }

        this.addFlag(flags, uidsByFolder);
    }

    /**
     * Sends one sync request per folder with a non-empty UID set, then notifies the active manager
     * once, even when the map was empty.
     */
    public void addFlag(final Flags flags, final Map uidsByFolder) {
        for (final Object o : uidsByFolder.keySet()) {
            final String folder = (String) o;
            final CCUidSet uids = (CCUidSet) uidsByFolder.get(folder);
            if (uids.size() > 0) {
                CCFolderSynchronizationManager.kSync().addFlag(flags, uids, folder, this.session);
            }
        }

        CanaryCoreActiveManager.kCore().notifyThreadUpdated(this);
    }

    /**
     * Same grouping as addFlag, but only for the root header's mid. When rootHeader is null
     * nothing happens at all, not even a notification.
     */
    public void addFlagToFirstHeader(final Flags flags) {
        final CCHeader header = this.rootHeader;
        if (header != null) {
            final ConcurrentHashMap uidsByFolder = new ConcurrentHashMap();

            for (final CCKey key : CanaryCoreKeyCache.kKeys().validKeysForMid(header.mid)) {
                if (uidsByFolder.get(key.folder) == null) {
                    uidsByFolder.put(key.folder, CCUidSet.newSet());
                }

                ((CCUidSet) uidsByFolder.get(key.folder)).addIndex(key.uid);
            }

            CanaryCoreKeyCache.kKeys().addFlag(flags, header.mid, false);
            this.addFlag(flags, uidsByFolder);
        }
    }

    /**
     * Drops all snapshots instead of patching them, so the next activeThread rebuilds them with
     * the new mid. Setting refreshModseq to -1 and clearing the latest-header memo force both to
     * be computed again.
     */
    public void addMidToThread(final String mid) {
        this.mids.add(mid);
        this.clearSnapshots();
        this.refreshModseq = -1;
        this.cachedLatestHeader = null;
    }

    /**
     * Covers every mid, visible or not. Header-cache results are added without a null check,
     * unlike allVisibleHeaders.
     */
    public ArrayList<CCHeader> allHeaders() {
        ArrayList<CCHeader> list = new ArrayList<>();

        for (String mid : this.mids) {
            list.add(CanaryCoreHeaderCache.kHeaders().headerForMid(mid));
        }

        return list;
    }

    /**
     * Before any active type is set (-100), this returns all headers. Otherwise it returns only
     * cached, non-null headers for the filtered visible mids, and an empty list if no refresh has
     * run yet.
     */
    public ArrayList<CCHeader> allVisibleHeaders() {
        if (this.activeType == -100) {
            return this.allHeaders();
        } else {
            ArrayList<CCHeader> list = new ArrayList<>();

            for (String mid : this.visibleMids()) {
                CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
                if (header != null) {
                    list.add(header);
                }
            }

            return list;
        }
    }

    /**
     * Resends only mids whose queue status is 2, the same test canResend and didFailToSend apply.
     */
    public void attemptToResend() {
        for (String mid : this.iterableMids()) {
            if (CanaryCoreSendingManager.kSender().isMidQueuedForSending(mid) == 2) {
                CanaryCoreSendingManager.kSender().resendMessageForMid(mid);
            }
        }
    }

    /**
     * Orders headers by descending receivedTime. Example: o1 at 100 and o2 at 200 give
     * Long.compare(200, 100) = 1, so o2 sorts first.
     */
    public Comparator baseComparator() {
        return this.newestFirstComparator = (Comparator<CCHeader>) (o1, o2) -> Long.compare(o2.receivedTime, o1.receivedTime);
    }

    public void blacklist() {
        CCHeader header = this.rootHeader;
        if (header != null) {
            header.blacklist();
        }

    }

    /**
     * Returns true at the first mid with queue status 2, and false for a thread with no mids.
     */
    public boolean canResend() {
        for (String mid : this.iterableMids()) {
            if (CanaryCoreSendingManager.kSender().isMidQueuedForSending(mid) == 2) {
                return true;
            }
        }
        return false;
    }

    public boolean canUnsubscribe() {
        CCHeader header = this.rootHeader;
        return header != null ? header.canUnsubscribe() : false;
    }

    /**
     * Calls cancelRunningSendForMid for every mid, while cancelSend calls cancelSendForMid. Both
     * iterate over a copy of mids.
     */
    public void cancelActiveSend() {
        for (String mid : this.iterableMids()) {
            CanaryCoreSendingManager.kSender().cancelRunningSendForMid(mid);
        }

    }

    public void cancelSend() {
        for (String mid : this.iterableMids()) {
            CanaryCoreSendingManager.kSender().cancelSendForMid(mid);
        }

    }

    public int category() {
        return this.category;
    }

    /**
     * Empties mids in place and drops filteredMids, so numVisibleHeader then reports 0. The
     * requests counter and any snapshots are left as they are.
     */
    public synchronized void cleanup() {
        if(this.mids != null) {
            this.mids.clear();
        }

        if(this.filteredMids != null) {
            this.filteredMids.clear();
            this.filteredMids = null;
        }

        if(this.messageHeaders != null) {
            this.messageHeaders.clear();
        }

        this.rootMid = null;
        this.rootHeader = null;
        this.cachedLatestHeader = null;
    }

    public synchronized void clearSnapshots() {
        this.snapshots().clear();
    }

    /**
     * A self-sent root shows its recipients; otherwise the root sender's contact is shown.
     * Example: three recipient contacts give "Name + 2", one gives just the name, and none gives
     * "Group".
     */
    public String compactRecipients() {
        Set contacts = new HashSet();
        CCHeader header = this.rootHeader;
        if (header != null && header.isSelfSender()) {
            if (this.contactsForReceipients() != null) {
                contacts.addAll(this.contactsForReceipients());
            }
        } else {
            contacts.add(CanaryCoreContactManager.kContacts().contactForMailbox(this.senderEmail()));
        }

        if (contacts.size() > 1) {
            return ((CCContact) contacts.iterator().next()).preferredName() + " + " + (contacts.size() - 1);
        }
        if (contacts.size() == 1) {
            return ((CCContact) contacts.iterator().next()).preferredName();
        }
        return "Group";
    }

    public Set contactsForAllReceipients() {
        CCHeader header = this.rootHeader;
        return header != null ? header.contactsForAllRecipients() : new HashSet();
    }

    public Set contactsForReceipients() {
        CCHeader header = this.rootHeader;
        return header != null ? header.contactsForRecipients() : new HashSet();
    }

    public Set contactsInThreadForType() {
        CCHeader header = this.rootHeader;
        return header != null ? header.allContacts() : new HashSet();
    }

    /**
     * Label for the read toggle. The combined SEEN flag is set only when every counted mid is
     * seen, so one unread message makes this offer "Mark as Read".
     */
    public String contextForRead() {
        return this.flags().contains(Flags.Flag.SEEN)?"Mark as Unread":"Mark as Read";
    }

    public String contextForSpam() {
        return "Mark as Spam";
    }

    /**
     * FLAGGED is combined with OR, so one starred message makes this offer "Remove Star".
     */
    public String contextForStarred() {
        return this.flags().contains(Flags.Flag.FLAGGED)?"Remove Star":"Mark as Starred";
    }

    /**
     * Compares the argument's time against this one's, giving newest-first order. Example: this at
     * 200 and thread at 100 give Double.compare(100, 200) = -1, so this sorts before thread.
     */
    public int dateCompare(CCThread thread) {
        return Double.compare(thread.receivedTime(), this.receivedTime());
    }

    public String description() {
        StringBuilder sb = new StringBuilder();
        sb.append("(TID: ");
        sb.append(this.tid);
        sb.append(" -> ");
        sb.append(this.subject());
        sb.append(" - ");
        sb.append(this.numAttachments());
        sb.append(")");
        return sb.toString();
    }

    public boolean didFailToSend() {
        for (String mid : this.iterableMids()) {
            if (CanaryCoreSendingManager.kSender().isMidQueuedForSending(mid) == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at the first mid found in midSet; an empty midSet or an empty thread gives false.
     */
    public boolean doesThreadContainAnyMid(Set midSet) {
        for (String mid : this.mids) {
            if (midSet.contains(mid)) {
                return true;
            }
        }
        return false;
    }

    // -100 marks a thread that has no active type yet
    public void ensureBaseType() {
        // Only the -100 marker is replaced; any type set earlier is kept.
        if(this.activeType == -100) {
            this.activeType = -3;
        }

    }

    /**
     * Accepts only categories at or below zero that differ from the current one. Example: current
     * 4 and argument 0 set 0, mark needsUpdate, re-run the active folder's filter and return true;
     * argument 3 returns false and changes nothing.
     */
    public boolean ensureCategory(int category) {
        if(category <= 0 && this.category != category) {
            this.category = category;
            this.needsUpdate = true;
            CanaryCoreActiveManager.kCore().withActiveFolder(activeFolder -> activeFolder.evaluateFilterForThread(this));
            return true;
        } else {
            return false;
        }
    }

    public void ensureMessageHeaders() {
        if(this.messageHeaders == null) {
            this.messageHeaders = this.newSortedArray();
        }

    }

    /**
     * Fills rootHeader lazily from rootMid. It does nothing when a header is already present or
     * when there is no rootMid.
     */
    public void ensureRootHeader() {
        if(this.rootHeader == null && this.rootMid != null) {
            this.rootHeader = CanaryCoreHeaderCache.kHeaders().headerForMid(this.rootMid);
        }

    }

    /**
     * Recomputes filteredMids, rootHeader, hasDrafts, cachedTime and cachedSection for one type.
     * validate reaches it through refresh whenever the key modseq moves.
     */
    public void ensureRootHeaderForType(int type) {
        // Reset first because isMid may set hasDrafts again, and the type-1 loop rebuilds
        // cachedTime from zero. Leaving the old values would carry them over from the previous
        // type.
        this.hasDrafts = false;
        this.cachedTime = 0L;
        CCThreadSafeSet visible = new CCThreadSafeSet();
        CCHeader latest;
        CCHeader latestSent;
        // Negative types other than -5, -6 and -7 count a mid as visible when it has any key, and
        // start the newest search from the root header.
        if (type < 0 && type != -5 && type != -6 && type != -7) {
            latest = CanaryCoreHeaderCache.kHeaders().headerForMid(this.rootMid);
            for (String mid : this.iterableMids()) {
                if (CCRealm.kRealm().numKeysForMid(mid) > 0L) {
                    visible.add(mid);
                    CCHeader candidate = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
                    // The current latest is kept when the candidate is missing or not newer, and
                    // replaced when latest is still null. Example: root at 100 and candidate at
                    // 150 give candidate; a candidate at 90 is skipped.
                    if (latest != null && (candidate == null || candidate.receivedTime <= latest.receivedTime)) {
                        continue;
                    }
                    latest = candidate;
                }
            }
            latestSent = null;
        } else {
            latest = null;
            latestSent = null;
            for (String mid : this.iterableMids()) {
                if (this.isMid(mid, type)) {
                    CCHeader candidate = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
                    if (candidate == null) {
                        // Header is missing locally, ask the server for it
                        CCKey key = CanaryCoreKeyCache.kKeys().validKeyForMid(mid);
                        if (key != null) {
                            CCFolder folder = CanaryCoreAccountsManager.kAccounts().folder(key.folder, key.session);
                            if (folder != null) {
                                folder.index.addMissingUid(key.uid);
                                CCFolderSynchronizationManager.kSync().synchronizeServerFolderStatus(folder, null);
                            }
                        }
                    } else {
                        visible.add(mid);
                    }

                    // While latest is still null, each matching mid replaces it, even with a null
                    // header. For type 2, a self-sent first header also seeds latestSent.
                    if (latest == null) {
                        if (type == 2 && candidate != null && candidate.isSelfSender()) {
                            latest = candidate;
                            latestSent = latest;
                        } else {
                            latest = candidate;
                        }
                    } else if (latest != null && candidate != null) {
                        if (candidate.receivedTime > latest.receivedTime) {
                            latest = candidate;
                        }
                        // latestSent moves only after the first header seeded it. If that first
                        // header was not self-sent, latestSent stays null and the root falls back
                        // to latest.
                        if (latestSent != null && type == 2 && candidate.sentTime > latestSent.sentTime
                                && candidate.isSelfSender()) {
                            latestSent = candidate;
                        }
                    }

                    // For type 1, cachedTime becomes the newest received time among messages not
                    // sent by self. Example: one received at 100 from someone else and a self
                    // reply at 300 give cachedTime 100.
                    if (type == 1 && candidate != null && candidate.receivedTime > this.cachedTime
                            && !candidate.isSelfSender()) {
                        this.cachedTime = candidate.receivedTime;
                    }
                }
            }
        }

        this.filteredMids = visible;
        // A self-sent header found for type 2 wins over the newest header.
        this.rootHeader = latestSent != null ? latestSent : latest;
        // receivedTime() reads the cachedTime set above, so the section label follows the time
        // chosen for this type.
        String section = CanaryCoreUtilitiesManager.kUtils()
                .vagueDateDescription(TimeConverter.getInstance().secondsToDate(this.receivedTime()));
        if (section != null) {
            if (!section.equals(CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.Today)))
                    && !section.equals(CCLocalizationManager.STR(CCResourceManager.kResources()
                    .getIdForSTR(LocalStrings.Yesterday)))) {
                this.cachedSection = section;
            } else {
                this.cachedSection = null;
            }
        } else {
            this.cachedSection = null;
        }

    }

    /**
     * Classifies the latest header as 0, 1 (reply) or 2 (forward). Only replies and forwards are
     * stored in the shared per-mid cache; plain messages are checked again on every call.
     */
    public void ensureThreadType() {
        CCHeader header = this.latestHeader();
        if (header == null) {
            this.threadType = 0;
        } else {
            ConcurrentHashMap<String, Integer> replyOrForwardCache = CanaryCoreHeaderCache.kHeaders()
                    .getIsHeaderReplyOrForwardCache();
            if (replyOrForwardCache.containsKey(header.mid)) {
                this.threadType = replyOrForwardCache.get(header.mid).intValue();
            } else if (header.isReply()) {
                replyOrForwardCache.put(header.mid, Integer.valueOf(1));
                this.threadType = 1;
            } else if (header.isForward()) {
                replyOrForwardCache.put(header.mid, Integer.valueOf(2));
                this.threadType = 2;
            } else {
                this.threadType = 0;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the tid alone, so a snapshot equals its parent thread. hashCode narrows the
        // same tid to int, so equal threads hash alike.
        return o instanceof CCThread && ((CCThread) o).tid == this.tid;
    }

    /**
     * Returns the root only while it has no summary yet. It returns null once a summary exists or
     * when there is no root.
     */
    public CCHeader fastUnrenderedHeader() {
        CCHeader header = this.rootHeader;
        if (header != null && header.summary() != null) {
            return null;
        }

        return this.rootHeader;
    }

    /**
     * Each call balances one requestHeaders. Example: two requests raise the count to 2; the first
     * finish leaves 1 and keeps the buffer, and the second reaches 0 and clears it.
     */
    public void finishedWithHeaders() {
        synchronized (this.messageHeaders) {
            if (--this.requests <= 0 && !this.messageHeaders.isEmpty()) {
                this.messageHeaders.clear();
            }
        }
    }

    /**
     * Takes the first element of a copy of the filtered set, whose order is the set's iteration
     * order. When the set is empty it falls back to rootMid.
     */
    public String firstFilteredMid() {
        if (!this.filteredMids.isEmpty()) {
            return (String) this.filteredMids.iterableCopy().get(0);
        }
        return this.rootMid;
    }

    /**
     * Newest by sentTime among visible mids that have no key in the account's sent folder. It
     * falls back to rootHeader when nothing matches or the session has no account.
     */
    public CCHeader firstHeaderForReply() {
        CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session);
        CCHeader latest = null;
        if (account != null) {
            for (String mid : this.visibleMids()) {
                if (!CCRealm.kRealm().hasKeyForFolder(account.sent(), mid)) {
                    CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
                    if (header != null && (latest == null || header.sentTime > latest.sentTime)) {
                        latest = header;
                    }
                }
            }
        }

        if (latest == null) {
            latest = this.rootHeader;
        }

        return latest;
    }

    /**
     * Searches all mids, not only visible ones, for the newest sentTime among those with a
     * sent-folder key. It returns null when none is found.
     */
    public CCHeader firstSentHeader() {
        CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session);
        CCHeader latest = null;

        for (String mid : this.mids) {
            if (CCRealm.kRealm().hasKeyForFolder(account.sent(), mid)) {
                CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
                if (header != null && (latest == null || header.sentTime > latest.sentTime)) {
                    latest = header;
                }
            }
        }

        return latest;
    }

    /**
     * Only the root header is considered: it must be sent by self or an alias, and the tracking
     * manager must be tracking its mid.
     */
    public CCHeader firstTrackingHeaderOfType() {
        CCHeader header = this.rootHeader;
        CCHeader selfHeader;
        if (header != null && header.isSelfOrAliasSender()) {
            selfHeader = this.rootHeader;
        } else {
            selfHeader = null;
        }

        if (selfHeader != null && CanaryCoreTrackingManager.kTrack().isTrackingMid(selfHeader.mid)) {
            return selfHeader;
        }
        return null;
    }

    public CCHeader firstValidHeaderForFolderType() {
        return this.firstValidHeaderOfType();
    }

    public CCHeader firstValidHeaderOfType() {
        return this.rootHeader;
    }

    /**
     * Starts with SEEN and DELETED and drops each as soon as one mid lacks it (AND), while FLAGGED
     * is added when any mid has it (OR). Example: A {SEEN} and B {FLAGGED} give {FLAGGED}. An
     * empty list gives {SEEN, DELETED}.
     */
    public Flags flags() {
        Flags flags = new Flags(Flags.Flag.SEEN);
        CCThreadSafeSet filteredMids = this.filteredMids;
        ArrayList list;
        if (filteredMids != null) {
            list = filteredMids.iterableCopy();
        } else {
            list = new ArrayList(this.mids);
        }

        flags.add(Flags.Flag.DELETED);
        for (String mid : (ArrayList<String>) list) {
            Flags midFlags = CanaryCoreKeyCache.kKeys().flagsForMid(mid);
            if (!midFlags.contains(Flags.Flag.SEEN) && flags.contains(Flags.Flag.SEEN)) {
                flags.remove(Flags.Flag.SEEN);
            }

            if (!midFlags.contains(Flags.Flag.DELETED) && flags.contains(Flags.Flag.DELETED)) {
                flags.remove(Flags.Flag.DELETED);
            }

            if (midFlags.contains(Flags.Flag.FLAGGED) && !flags.contains(Flags.Flag.FLAGGED)) {
                flags.add(Flags.Flag.FLAGGED);
            }
        }

        if (!list.isEmpty()) {
            CCHeader header;
            // ANSWERED also applies when the thread has more than one counted mid and the root is
            // self-sent; otherwise it comes only from the first listed mid's flags.
            boolean repliedBySelf = list.size() > 1 && (header = this.rootHeader) != null && header.isSelfSender();
            Flags firstFlags = CanaryCoreKeyCache.kKeys().flagsForMid((String) list.get(0));
            if (firstFlags.contains(Flags.Flag.ANSWERED) || repliedBySelf) {
                flags.add(Flags.Flag.ANSWERED);
            }
        }

        return flags;
    }

    /**
     * Bitwise OR of every mid's gFlags over a copy of mids. Example: 1 and 4 give 5.
     */
    public int gFlags() {
        int gFlags = 0;

        for (Iterator iterator = new ArrayList(this.mids).iterator(); iterator.hasNext();) {
            String mid = (String) iterator.next();
            gFlags |= CanaryCoreKeyCache.kKeys().gFlagsForMid(mid);
        }

        return gFlags;
    }

    public HashMap<String, Object> getIpcData() {
        // Must run before isReply and isForward are read below, because both compare threadType.
        this.ensureThreadType();
        String participantsstring = this.participantsString();

        this.lastRenderedModseq = this.modseq();
        String subject = this.subject();
        boolean isSentFolder;
        boolean isThreadUnread;
        // Active type 2 is treated as the sent view, which shows sentTime instead of receivedTime.
        if(this.activeType() == 2) {
            isSentFolder = true;
        } else {
            isSentFolder = false;
        }

        long getsendreceivedtime;
        if(isSentFolder) {
            getsendreceivedtime = this.sentTime();
        } else {
            getsendreceivedtime = this.receivedTime();
        }

        Date getdate = TimeConverter.getInstance().secondsToDate(getsendreceivedtime);
        // Counts this object's visible mids, while the unread, starred, pinned, encrypted and
        // attachment values come from the active-type snapshot.
        long messagecount = this.visibleMids().size();
        boolean isencrypted = this.isThreadEncrypted();
        isThreadUnread = this.isThreadUnread();
        boolean isStarred = this.isThreadStarred();
        boolean isPinned = this.isThreadPinned();
        boolean isRead = this.isThreadRead();
        boolean isSnoozed = this.isThreadSnoozed();
        boolean isScheduled = this.isThreadScheduled();
        boolean hasattachment;
        if(this.activeThread() != null && this.activeThread().numAttachments() > 0) {
            hasattachment = true;
        } else {
            hasattachment = false;
        }

        boolean isShowAvatar = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_AVATARS);
        InternetAddress internetAddress = this.mainSender();
        // Falls back to the root sender email when mainSender finds no address, and uses that
        // email as the name when no personal name exists.
        String toEmail =  internetAddress != null ? internetAddress.getAddress() : this.senderEmail();
        String toName =  internetAddress!=null && !CCNullSafety.nullOrEmpty(internetAddress.getPersonal())? internetAddress.getPersonal() : toEmail;

        String summary = summary();
        if(summary == null){
            summary = "";
        }
        else
            summary = summary.replaceAll("\u200c", "");
        summary = summary.trim();
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            map.put("tid", tid);
            map.put("title", participantsstring);
            // An empty or missing subject is replaced by the localized No Subject string.
            map.put("sub", subject != null && !subject.isEmpty()?subject:CCLocalizationManager.STR(CCResourceManager.kResources().getIdForSTR(LocalStrings.No_Subject)));
            map.put("timeStamp", getTimeStamp(getdate));
            map.put("isSentFolder", isSentFolder);
            map.put("isUnread", isThreadUnread);
            map.put("summary", summary);
            map.put("msgCount", messagecount);
            map.put("isEncrypted", isencrypted);
            map.put("isStarred", isStarred);
            map.put("isPinned", isPinned);
            map.put("isTrackedAndRead", isRead);
            map.put("isSnoozed", isSnoozed);
            map.put("isScheduled", isScheduled);
            map.put("hasAttachments", hasattachment);
            map.put("previewLines", Integer.valueOf(CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_MESSAGE_SUMMARY)));
            map.put("isAvatarEnable", Boolean.valueOf(isShowAvatar));
            map.put("canUnsubscribe", canUnsubscribe());
            map.put("rootMid", rootMid());
            map.put("senderEmail", toEmail);
            map.put("senderName", toName);
            map.put("isReply", isReply());
            map.put("isForward", isForward());

            // An account color is sent only when the active folder is an outline and the
            // account-colors preference is on. Every other case sends an empty string, so the key
            // is always present.
            if (CanaryCoreActiveManager.kCore().activeFolderObject() != null &&
                    CanaryCoreActiveManager.kCore().activeFolderObject().isOutline() &&
                    CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_ACCOUNT_COLORS)) {
                CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session);
                if (account != null && account.displayColor != null) {
                    map.put("color", account.displayColor);
                } else {
                    map.put("color", "");
                }
            } else {
                map.put("color", "");
            }

        } catch (JSONException e){
            e.printStackTrace();
        }
        // Added after the try block, so the type tag is present even when the block stops early.
        map.put("type", "CCThread");
        return map;
    }

    /**
     * Checks the root header's count first, then asks the realm for each mid, stopping at the
     * first positive count.
     */
    public boolean hasAttachments() {
        CCHeader header = rootHeader;
        if (header != null && header.numAttachments > 0) {
            return true;
        }
        for (String mid : iterableMids()) {
            if (CCRealm.kRealm().numAttachmentsForMids(mid)> 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int)this.tid;
    }

    /**
     * Index into the newest-first buffer, which is filled only between requestHeaders and
     * finishedWithHeaders.
     */
    public CCHeader headerAtIndex(int i) {
        synchronized (this.messageHeaders) {
            return (CCHeader) this.messageHeaders.get(i);
        }
    }

    /**
     * Returns a clone, so callers can keep iterating after finishedWithHeaders clears the shared
     * buffer.
     */
    public ArrayList<CCHeader> headers() {
        synchronized (this.messageHeaders) {
            return this.messageHeaders.clone();
        }
    }

    /**
     * Goes through setPinModseq so every snapshot gets the new value. It also raises modseq() by
     * one.
     */
    public synchronized void incrementPinModseq() {
        long pinModseq1=pinModseq();
        this.setPinModseq(pinModseq1 + 1);
    }

    public synchronized void incrementWakeModseq() {
        long wakeModseq1=wakeModseq();
        this.setWakeModseq(wakeModseq1 + 1);
    }

    long indexOfHeader(final CCHeader header) {
        synchronized (this.messageHeaders) {
            return this.messageHeaders.indexOf(header);
        }
    }

    /**
     * comparator must be set before ensureMessageHeaders, because newSortedArray copies it into
     * the new array.
     */
    public void initialize() {
        this.comparator = this.baseComparator();
        this.ensureMessageHeaders();
        this.headerIds = new HashSet();
        this.modseqs = new ConcurrentHashMap();
        this.wakeTime = 0.0;
        this.wakeModseq = 0;
    }

    public boolean isActiveSending() {
        for (String mid : this.iterableMids()) {
            // Status 3 is the only value tested here, unlike the status 2 used by the resend
            // checks.
            if (CanaryCoreSendingManager.kSender().isMidQueuedForSending(mid) == 3) {
                return true;
            }
        }
        return false;
    }

    public boolean isEncrypted() {
        CCHeader header = this.rootHeader;
        if (header != null) {
            return header.encrypted;
        }
        return false;
    }

    public boolean isFocused() {
        CCHeader header = this.rootHeader;
        if (header != null) {
            return header.isFocused();
        }
        return false;
    }

    public boolean isForward() {
        return this.threadType == 2;
    }

    public boolean isInAddressBook() {
        // Bit value 2 of the contact flags counts as being in the address book. Example: flags 6
        // gives 6 & 2 = 2, so true; flags 5 gives 0.
        int contactFlags = CanaryCoreContactManager.kContacts().flagsForMailbox(this.senderEmail());
        boolean flaggedInBook = (contactFlags & 2) > 0;

        return CanaryCoreContactManager.kContacts().isMailboxLocal(this.senderEmail()) || flaggedInBook;
    }

    /**
     * Reports true when the link manager holds metadata for the root mid.
     */
    public synchronized boolean isLinkEncrypted() {
        CCHeader header = this.rootHeader;
        if (header != null) {
            return CanaryCoreLinkManager.kLinks().getMetadataForMid(this.rootHeader.mid) != null;
        } else {
            return false;
        }
    }

    /**
     * Decides whether a mid belongs to the view for type, using the realm's key counts and the
     * account's special folders. A mid currently being moved out of a folder (in its movingMids)
     * is treated as not in that folder.
     */
    boolean isMid(final String mid, final int type) {
        final long count = CCRealm.kRealm().numKeysForMid(mid);
        // A mid with no keys is hidden for every type.
        if (count == 0L) {
            return false;
        }
        CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(this.session);
        if (account == null) {
            return false;
        }
        if (type == -5) {
            return CCRealm.kRealm().hasKeyForFolder(account.outbox(), mid);
        }
        // The scheduled view needs at least one active key in the account's scheduled folder.
        if (type == -7) {
            for (Object o : CCRealm.kRealm().keysForFolder(account.scheduled().path(), mid)) {
                if (o instanceof CCKey && ((CCKey) o).isActive()) {
                    return true;
                }
            }
            return false;
        }
        if (account.isGmail()) {
            boolean inTrash = CCRealm.kRealm().hasKeyForFolder(account.trash(), mid)
                    && !account.trash().movingMids.contains(mid);
            boolean inJunk = CCRealm.kRealm().hasKeyForFolder(account.junk(), mid)
                    && !account.junk().movingMids.contains(mid);
            // Types 1, 2, 4, 0 and -6 are visible unless the mid is in trash or junk.
            if (type != 1 && type != 2 && type != 4 && type != 0 && type != -6) {
                // Drafts view: in drafts and not in trash. It also sets hasDrafts as a side effect
                // during a refresh.
                if (type == 3) {
                    boolean inDrafts = CCRealm.kRealm().hasKeyForFolder(account.drafts(), mid)
                            && !account.drafts().movingMids.contains(mid);
                    if (inDrafts && !inTrash) {
                        this.hasDrafts = true;
                    }
                    return inDrafts && !inTrash;
                }
                // Types 5 and 6 show anything in trash or junk; unknown types are hidden.
                if (type != 5 && type != 6) {
                    // Type 7 for this account kind needs an archive key and none in inbox, trash,
                    // junk or drafts. Example: keys in archive and inbox give false.
                    if (type == 7) {
                        boolean inDrafts = CCRealm.kRealm().hasKeyForFolder(account.drafts(), mid)
                                && !account.drafts().movingMids.contains(mid);
                        boolean inInbox = CCRealm.kRealm().hasKeyForFolder(account.inbox(), mid)
                                && !account.inbox().movingMids.contains(mid);
                        boolean inArchive = CCRealm.kRealm().hasKeyForFolder(account.archive(), mid)
                                && !account.archive().movingMids.contains(mid);
                        if (!inInbox && inArchive && !inTrash && !inJunk && !inDrafts) {
                            return true;
                        }
                    }
                    return false;
                }
                return inTrash || inJunk;
            }
            return !inTrash && !inJunk;
        }

        boolean inTrash = CCRealm.kRealm().hasKeyForFolder(account.trash(), mid)
                && !account.trash().movingMids.contains(mid);
        boolean inJunk = CCRealm.kRealm().hasKeyForFolder(account.junk(), mid)
                && !account.junk().movingMids.contains(mid);
        if (type != 1 && type != 2 && type != 4 && type != 0 && type != -6) {
            if (type == 3) {
                boolean inDrafts = CCRealm.kRealm().hasKeyForFolder(account.drafts(), mid)
                        && !account.drafts().movingMids.contains(mid);
                if (inDrafts && !inTrash) {
                    this.hasDrafts = true;
                }
                return inDrafts && !inTrash;
            }
            if (type != 5 && type != 6) {
                // Without the Gmail rules, type 7 needs only a non-moving archive key.
                return type == 7 && CCRealm.kRealm().hasKeyForFolder(account.archive(), mid)
                        && !account.archive().movingMids.contains(mid);
            }
            return inTrash || inJunk;
        }
        // Visible when the message has a key outside archive, trash and junk, or is in neither trash nor junk
        int inArchive = CCRealm.kRealm().hasKeyForFolder(account.archive(), mid)
                && !account.archive().movingMids.contains(mid) ? 1 : 0;
        // Example: 3 keys with one in archive and one in trash give 3 > 2, so visible. 2 keys, one
        // in trash and one in junk, give 2 > 2 false and the mid is in trash, so hidden.
        return count > (long) (inArchive + (inTrash ? 1 : 0) + (inJunk ? 1 : 0)) || !inTrash && !inJunk;
    }

    public synchronized boolean isPinned() {
        return this.isPinned;
    }

    public boolean isReply() {
        return this.threadType == 1;
    }

    /**
     * Reads the active snapshot, so the result follows the current active type's root header.
     */
    public boolean isThreadEncrypted() {
        return this.activeThread() != null && (this.activeThread().isEncrypted() || this.activeThread().isLinkEncrypted());
    }

    public boolean isThreadPinned() {
        return this.activeThread() != null && this.activeThread().isPinned();
    }

    /**
     * True only when the root is a tracked self-sent header whose tracking count is above zero.
     */
    public boolean isThreadRead() {
        CCHeader header = this.firstTrackingHeaderOfType();
        String mid = null;
        if (header != null) {
            mid = header.mid;
        }

        long trackingCount;
        if (mid != null) {
            trackingCount = CanaryCoreTrackingManager.kTrack().trackingCountForMid(mid);
        } else {
            trackingCount = 0L;
        }

        return mid != null && trackingCount > 0L;
    }

    public boolean isThreadReceiptsChanged() {
        String mid = this.activeThread().rootMid();
        CanaryCoreTrackingManager.kTrack().getReadByUserListForMid(mid);
        return false;
    }

    /**
     * scheduleTime() is in seconds, compared against the snooze manager's system time.
     */
    public boolean isThreadScheduled() {
        return this.scheduleTime() > CanaryCoreSnoozeManager.kSystemTime();
    }

    /**
     * receivedTime() is raised to wakeTime by max, so equality means the wake time took over the
     * thread's time. Example: received at 100 and wake at 500 give 500 == 500, so snoozed; a wake
     * at 50 leaves 100 and gives false.
     */
    public boolean isThreadSnoozed() {
        CCThread thread = this.activeThread();
        return thread != null && thread.wakeTime() > 0.0D && thread.wakeTime() == thread.receivedTime();
    }

    public boolean isThreadStarred() {
        Flags flags;
        if (this.activeThread() != null) {
            flags = this.activeThread().flags();
        } else {
            flags = new Flags();
        }

        return flags.contains(Flags.Flag.FLAGGED);
    }

    /**
     * Without an active snapshot the flags are empty, so the thread reports unread and not
     * starred.
     */
    public boolean isThreadUnread() {
        Flags flags;
        if (this.activeThread() != null) {
            flags = this.activeThread().flags();
        } else {
            flags = new Flags();
        }

        return !flags.contains(Flags.Flag.SEEN);
    }

    /**
     * Returns a copy, so callers can loop while mids changes, and an empty list when mids is null.
     */
    public ArrayList<String> iterableMids() {
        return this.mids != null?new ArrayList(this.mids):new ArrayList();
    }

    /**
     * Memoized in cachedLatestHeader. ensureBaseType makes allVisibleHeaders read the filtered
     * mids rather than all mids. Only receivedTime above 0 qualifies, and a null result is not
     * memoized, so it is tried again next time.
     */
    public CCHeader latestHeader() {
        CCHeader cached = this.cachedLatestHeader;
        if (cached != null) {
            return cached;
        }
        this.ensureBaseType();
        this.requestHeaders();
        CCHeader latest = null;
        long latestTime = 0L;

        for (CCHeader header : this.allVisibleHeaders()) {
            if (header != null && header.receivedTime > latestTime) {
                latestTime = header.receivedTime;
                latest = header;
            }
        }

        this.finishedWithHeaders();
        this.cachedLatestHeader = latest;
        return latest;
    }

    /**
     * For a self-sent root with several visible messages, uses the first non-self header in
     * newest-first order. Otherwise it uses the root's first recipient id, then its first
     * participant. For a root sent by someone else, it uses the sender contact when senderId is
     * nonzero.
     */
    public CCContact mainParticipant() {
        if (this.rootHeader == null) {
            return null;
        } else {
            if (rootHeader.isSelfSender()) {
                if (this.numVisibleHeader() > 1) {
                    requestHeaders();
                    for (final CCHeader header : headers()) {
                        if (!header.isSelfSender()) {

                            final String participantMail = header.mainParticipant();
                            // Released before returning, so the header request count stays
                            // balanced on this early exit.
                            finishedWithHeaders();
                            final CCContact mailboxContact = CanaryCoreContactManager.kContacts().contactForMailbox(participantMail);
                            return mailboxContact;
                        }
                    }
                    finishedWithHeaders();
                }
                return this.rootHeader != null && this.rootHeader.recIds() != null && !this.rootHeader.recIds().isEmpty() ? CanaryCoreContactManager.kContacts().contactForId(((Integer)this.rootHeader.recIds().get(0)).intValue()) : (this.rootHeader != null && this.rootHeader.participants() != null && !this.rootHeader.participants().isEmpty() ? CanaryCoreContactManager.kContacts().contactForMailbox(((InternetAddress)this.rootHeader.participants().get(0)).getAddress()) : null);
            } else {
                return this.rootHeader != null && !this.rootHeader.isSelfSender() && this.rootHeader.senderId() != 0 ? CanaryCoreContactManager.kContacts().contactForId(this.rootHeader.senderId()) : null;
            }
        }
    }

    /**
     * With several visible messages, returns the newest non-self, non-alias sender, or failing
     * that the first display part of the first header seen. With one message, uses the root's
     * first display part, then parses senderEmail; a parse failure gives null.
     */
    public InternetAddress mainSender() {
        if (this.numVisibleHeader() > 1L) {
            requestHeaders();
            InternetAddress address = null;

            for (final CCHeader header : this.headers()) {
                if (!header.isSelfOrAliasSender()) {
                    address = header.sender();
                    finishedWithHeaders();
                    return address;
                }

                if (address == null) {
                    final ArrayList displayParts = header.displayParts();
                    if (displayParts != null && !displayParts.isEmpty()) {
                        address = (InternetAddress) displayParts.get(0);
                    }
                }
            }

            finishedWithHeaders();
            return address;
        } else {
            CCHeader header = this.rootHeader;
            if (header != null) {
                final ArrayList displayParts = header.displayParts();
                if (displayParts != null && !displayParts.isEmpty()) {
                    return (InternetAddress) displayParts.get(0);
                }
            }

            try {
                if (this.senderEmail() != null) {
                    return new InternetAddress(this.senderEmail());
                }
            } catch (AddressException ignored) {
            }

        }
        return null;
    }

    /**
     * Counts all mids whatever the active type, while numVisibleHeader counts only the filtered
     * ones.
     */
    public int messageCountForType() {
        return this.mids.size();
    }

    /**
     * Sum of three counters, so a change in any one gives a new value. Example: wake 2, pin 1 and
     * key 40 give 43.
     */
    public long modseq() {
        long keyModseq = CanaryCoreKeyCache.kKeys().modseqForTid(this.tid);
        return this.wakeModseq() + this.pinModseq() + keyModseq;
    }

    public SortedArray newSortedArray() {
        SortedArray array = new SortedArray();
        array.comparator = this.comparator;
        return array;
    }

    public long numAllHeader() {
        return (long)this.mids.size();
    }

    public int numAttachments() {
        CCHeader header = this.rootHeader;
        if (header != null) {
            return header.numAttachments;
        }
        return 0;
    }

    /**
     * Holds the mids lock while copying it, then counts the mids the key cache places in drafts
     * for this session.
     */
    public int numDraftHeaders() {
        synchronized (this.mids) {
            int count = 0;
            for (Iterator iterator = new HashSet(this.mids).iterator(); iterator.hasNext();) {
                String mid = (String) iterator.next();
                if (CanaryCoreKeyCache.kKeys().isInDraftsForMid(mid, this.session)) {
                    count++;
                }
            }
            return count;
        }
    }

    public long numVisibleHeader() {
        CCThreadSafeSet filteredMids = this.filteredMids;
        return filteredMids != null ? filteredMids.size() : this.mids.size();
    }

    public ArrayList participants() {
        CCHeader header = this.rootHeader;
        return header != null ? header.participants() : new ArrayList();
    }

    public ArrayList participantsForType(int type) {
        CCHeader header = this.rootHeader;
        return header != null ? header.participantsForType(type) : new ArrayList();
    }

    /**
     * Same choice as mainSender for self-sent roots: the first visible header not sent by self or
     * an alias supplies the text. Otherwise the root's own string is used, or an empty string when
     * there is no root.
     */
    public String participantsString() {
        CCHeader header = this.rootHeader;
        if (header == null) {
            return "";
        }
        if (header.isSelfSender() && this.numVisibleHeader() > 1L) {
            this.requestHeaders();
            for (CCHeader visibleHeader : this.headers()) {
                if (!visibleHeader.isSelfOrAliasSender()) {
                    this.finishedWithHeaders();
                    return visibleHeader.participantsString();
                }
            }
            this.finishedWithHeaders();
        }

        header = this.rootHeader;
        if (header == null) {
            return "";
        }
        return header.participantsString();
    }

    public synchronized long pinModseq() {
        return this.pinModseq;
    }

    public ArrayList<InternetAddress> receipients() {
        CCHeader header = rootHeader;
        return header != null ? header.receipients() : null;
    }

    /**
     * Lookup order is cachedTime, then the root's receivedTime, each raised to at least the
     * truncated wakeTime. Example: cachedTime 100 and wakeTime 250.7 give 250. A full scan of mids
     * comes last; its result is cached and returned without the wake comparison.
     */
    public long receivedTime() {
        long cachedTime = this.cachedTime;
        if (cachedTime != 0L) {
            return Math.max(cachedTime, Double.valueOf(this.wakeTime).longValue());
        }
        CCHeader header = this.rootHeader;
        if (header != null && header.receivedTime != 0L) {
            return Math.max(this.rootHeader.receivedTime, Double.valueOf(this.wakeTime).longValue());
        }

        Iterator iterator = new HashSet(this.mids).iterator();
        long latestTime = 0L;
        while (iterator.hasNext()) {
            String mid = (String) iterator.next();
            CCHeader midHeader = CanaryCoreHeaderCache.kHeaders().headerForMid(mid);
            if (midHeader != null && midHeader.receivedTime > latestTime) {
                latestTime = midHeader.receivedTime;
            }
        }

        if (latestTime > 0L) {
            this.cachedTime = latestTime;
            return latestTime;
        }
        // Reached only when no header offers a positive time.
        return TimeConverter.getInstance().getTimeDifferenceInSeconds();
    }

    /**
     * A self-sent root lists a contact for each recipient; otherwise only the sender's contact is
     * listed.
     */
    public ArrayList recipientContacts() {
        ArrayList contacts = new ArrayList();
        CCHeader header = rootHeader;
        if (header != null && header.isSelfSender()) {
            final ArrayList recipients = receipients();
            Iterator<InternetAddress> iterator = recipients.iterator();

            while(iterator.hasNext()) {
                final InternetAddress address= iterator.next();
                CCNullSafety.putList(contacts, CanaryCoreContactManager.kContacts().contactForMailbox(address.getAddress()));
            }
        } else
            CCNullSafety.putList(contacts, CanaryCoreContactManager.kContacts().contactForMailbox(this.senderEmail()));

        return contacts;
    }

    public void refresh() {
        this.ensureRootHeaderForType(this.activeType);
    }

    /**
     * Same per-folder grouping as addFlag, but it walks mids directly and clears the flags in the
     * local key cache.
     */
    public void removeFlag(Flags flags) {
        final ConcurrentHashMap uidsByFolder = new ConcurrentHashMap();
        for (String mid : this.mids) {
            for (final CCKey key : CanaryCoreKeyCache.kKeys().validKeysForMid(mid)) {
                if (uidsByFolder.get(key.folder) == null) {
                    uidsByFolder.put(key.folder, CCUidSet.newSet());
                }

                ((CCUidSet) uidsByFolder.get(key.folder)).addIndex(key.uid);
            }

            CanaryCoreKeyCache.kKeys().removeFlag(flags, mid, false);
        }

        this.removeFlag(flags, uidsByFolder);
    }

    public void removeFlag(final Flags flags, final Map uidsByFolder) {
        for (final Object o : uidsByFolder.keySet()) {
            final String folder = (String) o;
            final CCUidSet uids = (CCUidSet) uidsByFolder.get(folder);
            if (uids.size() > 0) {
                CCFolderSynchronizationManager.kSync().removeFlag(flags, uids, folder, this.session);
            }
        }

        CanaryCoreActiveManager.kCore().notifyThreadUpdated(this);
    }

    /**
     * Acts only on the root header's mid, and does nothing at all when there is no root.
     */
    public void removeFlagForFirstHeader(final Flags flags) {
        final CCHeader header = this.rootHeader;
        if (header != null) {
            final ConcurrentHashMap uidsByFolder = new ConcurrentHashMap();

            for (final CCKey key : CanaryCoreKeyCache.kKeys().validKeysForMid(header.mid)) {
                if (uidsByFolder.get(key.folder) == null) {
                    uidsByFolder.put(key.folder, CCUidSet.newSet());
                }

                ((CCUidSet) uidsByFolder.get(key.folder)).addIndex(key.uid);
            }

            CanaryCoreKeyCache.kKeys().removeFlag(flags, header.mid, false);
            this.removeFlag(flags, uidsByFolder);
        }
    }

    /**
     * Each call raises requests, and the buffer is filled from filteredMids only while empty, so
     * nested callers share one load. With filteredMids null the buffer stays empty.
     */
    public void requestHeaders() {
        synchronized (this.messageHeaders) {
            if (++this.requests > 0 && this.messageHeaders.isEmpty()) {
                CCThreadSafeSet filteredMids = this.filteredMids;
                if (filteredMids != null) {
                    for (String mid : (ArrayList<String>) filteredMids.iterableCopy()) {
                        this.messageHeaders.add(CanaryCoreHeaderCache.kHeaders().headerForMid(mid));
                    }
                }
            }
        }
    }

    public String rootMid() {
        return this.rootMid;
    }

    /**
     * Uses the active snapshot's latest header to look up a send-later entry, whose timeStamp is
     * divided by 1000. Example: 1500 gives 1.5. No entry gives 0.
     */
    public double scheduleTime() {
        String mid;
        if (this.activeThread().latestHeader() != null) {
            mid = this.activeThread().latestHeader().mid;
        } else {
            mid = null;
        }

        CCSendLaterMessage message = CanaryCoreSendLaterManager.kSendLater().sendLaterMessageForMid(mid);
        if (message != null) {
            return message.timeStamp / 1000.0D;
        }
        return 0.0D;
    }

    /**
     * Pinned wins over the date only when the pin feature is unlocked; otherwise the cached label
     * is used, or the vague date worked out on the spot.
     */
    public String section() {
        if(this.isPinned() && CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypePinEmails)) {
            return CCLocalizationManager.STR(LocalStrings.Pinned);
        } else {
            return this.cachedSection != null?this.cachedSection:CanaryCoreUtilitiesManager.kUtils().vagueDateDescription(TimeConverter.getInstance().secondsToDate(this.receivedTime()));
        }
    }

    public InternetAddress sender() {
        CCHeader header = this.rootHeader;
        return header != null ? header.sender() : null;
    }

    public String senderEmail() {
        CCHeader header = this.rootHeader;
        return header != null ? header.senderEmail() : null;
    }

    public long sentTime() {
        CCHeader header = this.rootHeader;
        if (header != null && header.sentTime != 0L) {
            return this.rootHeader.sentTime;
        }
        return 0L;
    }

    /**
     * Produces the map the map constructor reads back. cat is written only when positive, and mids
     * is copied into a list.
     */
    public ConcurrentHashMap serializableDict() {
        ConcurrentHashMap map = new ConcurrentHashMap();
        CCNullSafety.putMap(map, "tid", tid);
        CCNullSafety.putMap(map, "mids", new ArrayList(this.mids));
        if(this.category > 0) {
            CCNullSafety.putMap(map, "cat", this.category);
        }

        CCNullSafety.putMap(map, "session", this.session);
        CCNullSafety.putMap(map, "rootMid", this.rootMid);
        return map;
    }

    /**
     * validate runs even when the type is unchanged, so a moved key modseq still triggers a
     * refresh. A type change also forces one by setting refreshModseq to -1.
     */
    public void setActiveType(int activeType) {
        if(this.activeType != activeType) {
            this.activeType = activeType;
            this.refreshModseq = -1;
        }

        this.validate();
    }

    /**
     * Unlike ensureCategory, this accepts any value that differs from the current one, then marks
     * needsUpdate and re-runs the active folder's filter.
     */
    public void setCategory(int category) {
        if(category == this.category) {
            return;
        }

        this.category = category;
        this.needsUpdate = true;
        CanaryCoreActiveManager.kCore().withActiveFolder(activeFolder -> activeFolder.evaluateFilterForThread(this));
    }

    public synchronized void setFollowupTime(double followupTime) {
        if(this.followupTime != followupTime) {
            this.followupTime = followupTime;
            enumerateSnapshots((activeKey, thread) -> thread.setFollowupTime(followupTime));
        }
    }

    /**
     * Copies the new value into each snapshot and then bumps the pin modseq, which is also pushed
     * to the snapshots.
     */
    public synchronized void setIsPinned(final boolean isPinned) {
        if(this.isPinned() != isPinned) {
            this.isPinned = isPinned;
            enumerateSnapshots((key, value) -> value.isPinned = isPinned);
            this.incrementPinModseq();
        }

    }

    public synchronized void setPinModseq(final long pinModseq) {
        if(this.pinModseq != pinModseq) {
            this.pinModseq = pinModseq;
            enumerateSnapshots((activeKey, thread) -> thread.pinModseq = pinModseq);
        }

    }

    /**
     * The header is reloaded only when the id changes or no id was set before.
     */
    public void setRootMid(String rootMid) {
        String currentRootMid = this.rootMid;
        if(currentRootMid == null || !currentRootMid.equals(rootMid)) {
            this.rootMid = rootMid;
            this.rootHeader = CanaryCoreHeaderCache.kHeaders().headerForMid(rootMid);
        }
    }

    public synchronized void setWakeModseq(final long wakeModseq) {
        if(this.wakeModseq != wakeModseq) {
            this.wakeModseq = wakeModseq;
            enumerateSnapshots((activeKey, thread) -> thread.setWakeModseq(wakeModseq));
        }

    }

    public void setWakeTime(final double wakeTime) {
        synchronized (this) {
            if(this.wakeTime != wakeTime) {
                this.wakeTime = wakeTime;
                enumerateSnapshots((activeKey, thread) -> thread.setWakeTime(wakeTime));
            }
        }

    }

    /**
     * Builds a snapshot once per type with its own HashSet copy of mids and the shared pin and
     * wake state. The snapshot is validated on every call, so a new one, or one whose key modseq
     * moved, is refreshed before it is returned.
     */
    public synchronized CCThread snapshotForType(int activeType) {
        if(this.isSnapshot) {
            // Only logs a warning; the call still continues and can store snapshots on a snapshot.
            CCLog.w("snapshotForType: ", "Shouldn\'t be trying to load a snapshot of a snapshot");
        }

        if(this.snapshots().get(Integer.valueOf(activeType)) == null) {
            CCThread snapshot = new CCThread(this.tid, this.session);
            snapshot.mids = new HashSet<String>(this.mids);
            snapshot.rootMid = this.rootMid();
            snapshot.isPersistent = this.isPersistent;
            snapshot.wakeTime = this.wakeTime;
            snapshot.followupTime = this.followupTime;
            snapshot.wakeModseq = this.wakeModseq;
            snapshot.pinModseq = this.pinModseq;
            snapshot.isPinned = this.isPinned;
            snapshot.isSnapshot = true;
            snapshot.refreshModseq = -1;
            snapshot.threadType = this.threadType;
            snapshot.activeType = activeType;
            this.snapshots().put(activeType, snapshot);
        }

        CCThread snapshot = (CCThread) this.snapshots().get(Integer.valueOf(activeType));
        snapshot.validate();
        return snapshot;
    }

    /**
     * Created lazily, under this thread's lock.
     */
    public synchronized ConcurrentHashMap snapshots() {
        if(this.snapshots == null) {
            this.snapshots = new ConcurrentHashMap();
        }

        return this.snapshots;
    }

    public boolean starred() {
        return this.flags().contains(Flags.Flag.FLAGGED);
    }

    public String subject() {
        CCHeader header = this.rootHeader;
        return header != null ? header.subject : null;
    }

    public String summary() {
        CCHeader header = rootHeader;
        return header != null ? header.summary() : null;
    }

    /**
     * Re-copies mids and the pin, wake and follow-up state into each snapshot; rootMid and
     * threadType are not re-copied. setActiveType keeps the same type, so a snapshot refreshes
     * only if the key modseq moved.
     */
    public synchronized void updateSnapshots() {
        this.snapshots().forEach((key, value) -> {
            final int type = (Integer) key;
            final CCThread snapshot = (CCThread) value;
            snapshot.mids = new HashSet(mids);
            snapshot.isPersistent = isPersistent;
            snapshot.wakeTime = wakeTime;
            snapshot.followupTime = followupTime;
            snapshot.wakeModseq = wakeModseq;
            snapshot.pinModseq = pinModseq;
            snapshot.isPinned = isPinned;
            snapshot.setActiveType(type);
        });
    }

    /**
     * Refreshes only when the key cache's modseq for this tid differs from the one last seen, so
     * repeated calls with no key changes do no work.
     */
    public void validate() {
        final int keyModseq = CanaryCoreKeyCache.kKeys().modseqForTid(this.tid);
        if(this.refreshModseq != keyModseq) {
            this.refreshModseq = keyModseq;
            this.refresh();
        }
    }

    /**
     * Returns an empty list until the first refresh has set filteredMids.
     */
    public ArrayList<String> visibleMids() {
        CCThreadSafeSet threadSafeSet = filteredMids;
        return threadSafeSet != null ? threadSafeSet.iterableCopy() : CCNullSafety.newList(new String[0]);
    }

    public synchronized long wakeModseq() {
        return this.wakeModseq;
    }

    public synchronized double wakeTime() {
        return this.wakeTime;
    }

    public void whitelist() {
        CCHeader header = this.rootHeader;
        if(header != null) {
            header.whitelist();
        }

    }
}
