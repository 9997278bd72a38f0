/*
 * Keeps a mail folder's displayed threads in step with the key and thread caches. Changes arrive
 * through updateThreadHeaders, revalidateThread and the move calls, and are filed into allHeaders
 * on one static serial queue. generateHeadersHelper then turns allHeaders into the sorted and
 * filtered lists, which readers copy under the folder's lock. Each rebuild bumps modseq, tells the
 * delegates and runs the registered completion blocks once. Whether a thread belongs here is
 * decided per thread by isThreadRedundant, from snooze time, folder type, flags and the keys held
 * in this folder. Server identity and counters round-trip through a map for storage, and settings
 * live in a per-folder preference group.
 */
package objects;

import async.SerialExecutor;

import caches.CanaryCoreKeyCache;

import classes.CCContactSearchResult;
import classes.CCFolderIdle;
import classes.CCFolderIndex;
import classes.CCLimiter;
import classes.CCSharedInbox;
import classes.CCUidSet;
import classes.UniqueSortedArray;

import com.sun.mail.imap.IMAPFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.mail.Flags;
import javax.mail.MessagingException;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.ThreadOrganizerCompletionBlock;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCoreSnoozeManager;
import managers.server.CanaryCoreTrackingManager;
import managers.views.CanaryCoreViewManager;

import render.UniqueArray;

import resource.DrawableNames;
import resource.LocalStrings;

import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;

/**
 * One mail folder of an account: its server identity (path, uid validity, modseq, counts), its
 * settings, its sync state and the sorted threads it shows. Server and local work is handed to
 * CCFolderSynchronizationManager; index holds the folder's uid bookkeeping. The persisted state is
 * serializedDict, which CCRealmFolder stores and hands back to the map constructor.
 */
public class CCFolder extends CCFolderObject {

    //folder preference keys
    public static final String FPREF_KEY_ZINDEX = "zIndex";
    /**
     * Keys inside the folder's preference group. cleanupDefaults removes these five by name, so a
     * new key has to be added there as well or it outlives the account.
     */
    public static final String FPREF_KEY_WATCH = "watch";
    public static final String FPREF_KEY_COLOR = "color";
    private static final String FPREF_KEY_FAVORITE = "fave";
    private static final String FPREF_KEY_SLACK = "showInSlack";

    private static final String TAG = "[Folder]";

    /**
     * Bumped by setNeedsCleaning. A folder whose generation is behind drops its threads on the
     * next generation, so they are loaded again from the purged stores.
     */
    private static final AtomicInteger cleaningGeneration = new AtomicInteger(0);

    /**
     * All folders sort their threads on this one queue, so a folder's lists are only rebuilt there.
     */
    private static SerialExecutor sortingQueue;

    // Server identity
    private String path;
    /**
     * The server's own name for the folder. Every constructor copies it into displayName, and
     * localizedDisplayName prefers it over the path for non-system folders.
     */
    private String name;
    private String delimiter;
    private String[] attributes;
    /**
     * Exchange or Graph folder kind copied from CCRemoteFolder.type. matchScoreForFolderType
     * compares it with kRemoteTypes to give a server-declared score of 0.
     */
    private String remoteType;
    /**
     * Set only for folders built from an IMAPFolder or restored from one. path() falls back to it
     * when path itself is null.
     */
    public String imapFullname;
    public String exchangeFolderId;
    public String exchangeFolderName;
    public String exchangePath;
    public boolean isGraphFolder;
    private CCSharedInbox sharedInbox;

    // Kind and settings
    public int type;
    /**
     * Zero means the user made no choice. Any other value ends scoring in matchScoreForFolderType:
     * -1 for that role and no fit for every other role.
     */
    public int userSelectedType;
    private boolean isDisabled;

    // Server state
    private long uidValidity;
    /**
     * Stored by setHighestModSeq, which persists only when the value actually changes.
     */
    private long highestModSeq;
    private int serverMessageCount;
    private int serverUnreadEmails;
    private int limitIncrement;
    /**
     * Formatted date of the last setHighestModSeq call. It is not in serializedDict, so a restored
     * folder reads as waiting until its next server pass.
     */
    private String lastUpdated;

    // Persistence
    public AtomicReference<String> mUsername = new AtomicReference<>();
    public boolean isPersisted;
    /**
     * serializedHash at the last write. The map constructor sets it to the freshly read dict, so a
     * folder loaded from storage and left unchanged compares equal and is not written again.
     */
    private int lastPersistedHash;

    // Sync state, read and set by the folder operations and the index
    public CCFolderIndex index;
    /**
     * Created lazily by idleIfNeeded, and only for the one folder per account that IDLE watches.
     */
    public CCFolderIdle idle;
    public boolean isRegisteredForLocalSync;
    public boolean isRegisteredForServerSync;
    public boolean isRegisteredForIdleSync;
    public boolean isRegisteredForLabelSync;
    public AtomicBoolean isRegisteredForStatusSync = new AtomicBoolean(false);
    public AtomicBoolean isRunningStatusSync = new AtomicBoolean(false);
    public boolean isMovingThreads;
    public boolean isModifyingFlags;
    /**
     * Above zero while a user's move out of this folder is still pending; isUserWaitingOnSync
     * reads it.
     */
    public AtomicInteger pendingUserMoves = new AtomicInteger(0);
    public boolean doneAllFolderSync;
    /**
     * Download progress counters. removeQueuedDownloads sets each to-do count back to its done
     * count, so progress reads as finished once the queue is dropped.
     */
    public int messagesDownloaded;
    public int messagesToDownload;
    public int flagsDownloaded;
    public int flagsToDownload;
    public int localSyncOffset;
    /**
     * Highest local server uid, set by updateInitialCounts from localUids. It stays 0 when no key
     * is stored.
     */
    public long localSyncMaxMessageUid;
    public long notificationMinUid;
    /**
     * Lowest server uid among the displayed messages, recomputed on every generation by
     * minVisibleUid. It is 0 when nothing is displayed.
     */
    public long visibleMinUid;
    /**
     * Number of IDLE-triggered status passes since the last successful one. synchronizeOnIdle
     * raises it and resets it to 0 only on success.
     */
    public int idleSyncs;
    /**
     * Raised by synchronizeQuickly before it asks for a server pass.
     */
    public int flagSyncModseq;
    public int searchModseq;
    public long specialModSeq;
    public int totalServerSyncMessages;
    public ConcurrentHashMap<String, ArrayList<String>> searchDict;
    public String searchTerm;

    /**
     * Mids whose keys in this folder are inactive while a move is pending (see CCKey.setIsActive).
     */
    public Set<String> movingMids = ConcurrentHashMap.newKeySet();
    public UniqueArray<String> draftMids = new UniqueArray<>();
    public CCUidSet draftUids = CCUidSet.newSet();

    // Threads
    public CCLimiter limiter;
    /**
     * Mirrors hasPredicate and is set together with it in setActivePredicate.
     */
    public boolean needsFilter;
    /**
     * The sorted threads that pass compoundPredicate. It is replaced as a whole on each generation
     * and read only under the folder's lock.
     */
    public ArrayList<CCThread> filteredThreads = new ArrayList<>();
    /**
     * Every thread that belongs here, held as snapshots for this folder's type. It is only touched
     * on the sorting queue and is re-sorted with the active comparator on each generation.
     */
    private UniqueSortedArray allHeaders = new UniqueSortedArray();
    /**
     * Published copy of allHeaders from the last generation. Readers receive copies taken under
     * the folder's lock, so they never see a list that is half built.
     */
    private ArrayList<CCThread> sorted = new ArrayList<>();
    /**
     * Tids of sorted, so containsThread answers with a set lookup instead of scanning the list.
     */
    private Set<Long> sortedTids = new HashSet<>();
    /**
     * AND of all set predicates, rebuilt by refreshCompoundPredicate. Null means no filter, and
     * then filteredThreads equals sorted.
     */
    private Predicate compoundPredicate;
    /**
     * Threads queued for a move, keyed by tid and stored as base threads. putThreads skips these
     * tids, so a sync running meanwhile cannot bring a thread back before its move resolves.
     */
    private final ConcurrentHashMap<Long, CCThread> movingThreads = new ConcurrentHashMap<>();
    /**
     * Blocks that run once after the next generation and are then cleared.
     */
    private final Set completionBlocks = ConcurrentHashMap.newKeySet();
    private final Set<CCFolderDelegate> delegates = ConcurrentHashMap.newKeySet();
    /**
     * isGenerating and needsGenerate are read and written only under the folder's lock;
     * generateHeaders uses them to coalesce requests.
     */
    private boolean isGenerating;
    private boolean needsGenerate;
    /**
     * Starts at the current global value, so a new folder does not clear itself on its first
     * generation.
     */
    private int seenCleaningGeneration = cleaningGeneration.get();

    // Outline
    private final ArrayList<CCFolder> childFolders = new ArrayList<>();
    /**
     * The full tree including disabled folders, guarded by its own monitor. Unlike
     * registerChildFolder, registering here leaves the child's parent untouched.
     */
    private final ArrayList<CCFolder> hiddenChildFolders = new ArrayList<>();
    private CCPreferenceGroup prefs;

    //============================== Constructors / Inits ===============================\\

    /**
     * A folder the server listed: a CCRemoteFolder from Exchange or Graph, or an IMAPFolder.
     */
    public CCFolder(Object remote, CCSession session) {
        // Remote folders come in two kinds. Exchange and Graph folders keep id, name and path in
        // both the generic and the Exchange fields. Any other object leaves path and name null.
        super();
        this.setSession(session);
        if (remote instanceof CCRemoteFolder) {
            CCRemoteFolder folder = (CCRemoteFolder) remote;
            this.path = folder.path;
            this.name = folder.name;
            this.exchangeFolderId = folder.id;
            this.exchangeFolderName = folder.name;
            this.exchangePath = folder.path;
            this.remoteType = folder.type;
            this.isGraphFolder = folder.isGraph;
        } else if (remote instanceof IMAPFolder) {
            IMAPFolder folder = (IMAPFolder) remote;
            this.path = folder.getFullName();
            this.imapFullname = folder.getFullName();
            this.name = folder.getName();
            try {
                // If reading the attributes or separator fails, both stay null. pathDelimiter then
                // falls back to the session's delimiter or "/", and no special-use attribute can
                // match.
                this.attributes = folder.getAttributes();
                char separator = folder.getSeparator();
                this.delimiter = String.valueOf(separator);
            } catch (MessagingException e) {
                CCLog.e(TAG, "Could not read attributes of " + this.path + ": " + e);
            }
        }
        // The display name starts as the server name; system folders show localizedDisplayName
        // instead.
        this.displayName = this.name;
        this.initialize();
    }

    /**
     * A local folder of the account, such as Outbox (-5), Snoozed (-6) or Send Later (-7).
     */
    public CCFolder(String path, String name, String[] attributes, CCSession session, int type) {
        super();
        this.setSession(session);
        this.path = path;
        this.name = name;
        this.attributes = attributes;
        // type is set before initialize, which derives the outbox and snooze flags from it.
        this.type = type;
        this.displayName = name;
        this.initialize();
    }

    /**
     * A folder that no account lists, such as the search results (-3) or a shared inbox (-8).
     */
    public CCFolder(int type, String name) {
        super();
        // With no session, username() falls back to mUsername, which stays null here. The literal
        // text null is therefore part of uniqueKey.
        this.path = name;
        this.name = name;
        this.type = type;
        this.displayName = name;
        // Only type -3 marks a search folder.
        this.isSearchFolder = type == -3;
        this.initialize();
    }

    /**
     * Rebuilds a stored folder from serializedDict. The session may be null and set later.
     */
    public CCFolder(ConcurrentHashMap dict, CCSession session) {
        super();
        this.path = (String) CCNullSafety.getMap(dict, "path");
        this.name = (String) CCNullSafety.getMap(dict, "name");
        this.delimiter = (String) CCNullSafety.getMap(dict, "delimiter");
        ArrayList<String> attrs = (ArrayList<String>) CCNullSafety.getMap(dict, "attributes");
        // Attributes are stored as a list, so they are turned back into an array; a missing entry
        // stays null.
        this.attributes = attrs != null ? attrs.toArray(new String[0]) : null;
        this.remoteType = (String) CCNullSafety.getMap(dict, "remoteType");
        this.imapFullname = (String) CCNullSafety.getMap(dict, "imapFullname");
        this.exchangeFolderId = (String) CCNullSafety.getMap(dict, "exchangeFolderId");
        this.exchangeFolderName = (String) CCNullSafety.getMap(dict, "exchangeFolderName");
        this.exchangePath = (String) CCNullSafety.getMap(dict, "exchangePath");
        // Each missing entry takes the default given with it, so a sparse map still loads.
        this.isGraphFolder = CCNullSafety.getMap(dict, "isGraphFolder", false);
        this.type = CCNullSafety.getMap(dict, "type", 0);
        this.userSelectedType = CCNullSafety.getMap(dict, "userSelectedType", 0);
        this.isDisabled = CCNullSafety.getMap(dict, "isDisabled", false);
        this.isSnoozeFolder = CCNullSafety.getMap(dict, "isSnoozeFolder", false);
        this.isOutboxFolder = CCNullSafety.getMap(dict, "isOutboxFolder", false);
        this.uidValidity = CCNullSafety.getMap(dict, "uidValidity", 0L);
        this.highestModSeq = CCNullSafety.getMap(dict, "highestModSeq", 0L);
        this.serverMessageCount = CCNullSafety.getMap(dict, "serverMessageCount", 0);
        this.serverUnreadEmails = CCNullSafety.getMap(dict, "serverUnreadEmails", 0);
        this.limitIncrement = CCNullSafety.getMap(dict, "limitIncrement", 0);
        // The stored username is kept for a null session. setSession below replaces it when the
        // session has a username of its own.
        this.mUsername = new AtomicReference<>((String) CCNullSafety.getMap(dict, "username"));
        this.displayName = this.name;
        this.setSession(session);
        this.initialize();
        // A folder read back unchanged is not written again.
        this.lastPersistedHash = this.serializedHash();
    }

    /**
     * Only a non-null session username replaces mUsername, so a session without one keeps the
     * stored name. The reference object itself is swapped rather than set.
     */
    private void setSession(CCSession session) {
        this.mSession = session;
        if (session != null && session.username() != null) {
            this.mUsername = new AtomicReference<>(session.username());
        }
    }

    /**
     * Shared by every constructor. It only ever turns the snooze and outbox flags on, so flags
     * restored as true from storage survive even when type differs. It then creates an empty
     * active predicate list, a fresh index and a limiter whose callback runs generateHeaders.
     */
    private void initialize() {
        if (this.type == -6) {
            this.isSnoozeFolder = true;
        }
        if (this.type == -5) {
            this.isOutboxFolder = true;
        }
        this.activePredicate = new ArrayList<>();
        this.index = new CCFolderIndex(this);

        // Weak, so the limiter does not keep the folder alive.
        WeakReference<CCFolder> weakThis = new WeakReference<>(this);
        this.limiter = new CCLimiter(() -> {
            CCFolder folder = weakThis.get();
            if (folder != null) {
                folder.generateHeaders();
            }
        }, 0.5);
    }

    /**
     * Created once. The method is synchronized so that two threads cannot each create a queue,
     * which would break the single-queue order the thread lists depend on.
     */
    private static synchronized SerialExecutor folderSortingQueue() {
        if (CCFolder.sortingQueue == null) {
            CCFolder.sortingQueue = new SerialExecutor("canary.folder.sort");
        }
        return CCFolder.sortingQueue;
    }

    /**
     * Set while a task of the sorting queue runs, so a synchronous request made from inside one
     * runs in place instead of waiting on itself.
     */
    private static final ThreadLocal<Boolean> onSortingQueue = ThreadLocal.withInitial(() -> false);

    /**
     * Sets the thread-local flag for exactly the task's run and clears it in finally, even when
     * the task throws. The true result only satisfies Callable.
     */
    private static Callable<Boolean> sorted(Runnable task) {
        return () -> {
            onSortingQueue.set(true);
            try {
                task.run();
            } finally {
                onSortingQueue.set(false);
            }
            return true;
        };
    }

    /**
     * Returns at once. A task's exception is caught and logged here, so it never reaches the
     * executor and later tasks still run.
     */
    private static void sortAsync(Runnable task) {
        Callable<Boolean> callable = sorted(task);
        folderSortingQueue().executeAsync(() -> {
            try {
                callable.call();
            } catch (Exception e) {
                CCLog.e(TAG, "Sorting task failed: " + e);
            }
        });
    }

    /**
     * Blocks the caller until the task has run, so the lists reflect it on return. The in-place
     * branch avoids queueing a synchronous task behind the task that is waiting for it.
     */
    private static void sortSync(Runnable task) {
        if (onSortingQueue.get()) {
            task.run();
            return;
        }
        folderSortingQueue().executeSync(sorted(task));
    }

    /**
     * After the stores are purged, every folder drops its loaded threads on its next generation.
     */
    public static void setNeedsCleaning() {
        cleaningGeneration.incrementAndGet();
    }

    //============================== Identity ===============================\\

    public String path() {
        // path wins; imapFullname is used only when path is null.
        return this.imapFullname != null && this.path == null ? this.imapFullname : this.path;
    }

    /**
     * The live session's username is preferred. The stored one serves folders rebuilt without a
     * session.
     */
    public String username() {
        if (this.mSession != null && this.mSession.username() != null) {
            return this.mSession.username();
        }
        return this.mUsername.get();
    }

    @Override
    public CCSession session() {
        return this.mSession;
    }

    /**
     * Example: "CCFolder|user@example.com|INBOX". Equality, hashing and the saved active folder
     * use it.
     */
    @Override
    public String uniqueKey() {
        return this.getClass().getSimpleName() + "|" + this.username() + "|" + this.path();
    }

    /**
     * Two instances of the same class with the same username and path are equal even when every
     * other field differs, so sets and maps hold one entry per folder. An instance of a subclass
     * never equals a CCFolder.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        return this.uniqueKey().equals(((CCFolder) other).uniqueKey());
    }

    @Override
    public int hashCode() {
        return this.uniqueKey().hashCode();
    }

    @Override
    public String toString() {
        return "[" + this.username() + "][" + this.path() + "] (" + this.type + ")";
    }

    /**
     * Tried in order: the folder's own delimiter, then the session's main delimiter, then "/". An
     * empty own delimiter counts as missing.
     */
    private String pathDelimiter() {
        if (this.delimiter != null && !this.delimiter.isEmpty()) {
            return this.delimiter;
        }
        if (this.mSession != null && this.mSession.mainDelimiter() != null) {
            return this.mSession.mainDelimiter();
        }
        return "/";
    }

    /**
     * Nesting below the top level: "Work/Clients" is level 1.
     */
    @Override
    public int level() {
        if (this.path() == null) {
            return 0;
        }
        // Pattern.quote is needed because a delimiter such as "." is a regex symbol. "INBOX.Work"
        // split on "." gives 2 parts, so level 1; a path with no delimiter is level 0.
        return this.path().split(Pattern.quote(this.pathDelimiter())).length - 1;
    }

    /**
     * System folders get their localized name. Other folders show their own name, the last part of
     * the path.
     */
    @Override
    public String localizedDisplayName() {
        // Types 4 and -2 both read Starred. Type 0, -3, -8 and any other unlisted type fall
        // through to the folder's own name.
        switch (this.type) {
            case 1:
                return CCLocalizationManager.STR(LocalStrings.Inbox);
            case 2:
                return CCLocalizationManager.STR(LocalStrings.Sent);
            case 3:
                return CCLocalizationManager.STR(LocalStrings.Drafts);
            case 5:
                return CCLocalizationManager.STR(LocalStrings.Junk);
            case 6:
                return CCLocalizationManager.STR(LocalStrings.Trash);
            case 7:
                return CCLocalizationManager.STR(LocalStrings.Archive);
            case 4:
            case -2:
                return CCLocalizationManager.STR(LocalStrings.Starred);
            case -5:
                return CCLocalizationManager.STR(LocalStrings.Outbox);
            case -6:
                return CCLocalizationManager.STR(LocalStrings.Snoozed);
            case -7:
                return CCLocalizationManager.STR(LocalStrings.Send_Later);
            default:
                break;
        }
        // Any name wins over the path. The last path part is used only when the folder has no
        // name, and displayName only when it has neither.
        if (this.name != null) {
            return this.name;
        }
        if (this.path() == null) {
            return this.displayName;
        }
        String[] parts = this.path().split(Pattern.quote(this.pathDelimiter()));
        // Example: "Work/Clients" with "/" gives "Clients".
        return parts[parts.length - 1];
    }

    /**
     * The path as the user reads it: the account's namespace prefix dropped and levels joined by
     * " / ". Example: "INBOX.Work.Clients" with prefix "INBOX." gives "Work / Clients".
     */
    public String localizedPath() {
        // A folder without a path, or of any type other than 0, shows its localized name instead
        // of a path.
        String fullPath = this.path();
        if (fullPath == null) {
            return this.localizedDisplayName();
        }
        if (this.type != 0) {
            return this.localizedDisplayName();
        }
        String prefix = this.mSession != null ? this.mSession.mainPrefix() : null;
        // The prefix is removed only when something remains after it, so a path exactly equal to
        // the prefix is shown whole.
        if (prefix != null && !prefix.isEmpty() && fullPath.startsWith(prefix) && fullPath.length() > prefix.length()) {
            fullPath = fullPath.substring(prefix.length());
        }
        return String.join(" / ", fullPath.split(Pattern.quote(this.pathDelimiter())));
    }

    //============================== Kind ===============================\\

    @Override
    public int type() {
        return this.type;
    }

    public int folderType() {
        return this.type;
    }

    /**
     * Unlike initialize, this also clears the snooze and outbox flags when the type moves away
     * from -6 or -5.
     */
    public void setFolderType(int type) {
        this.type = type;
        this.isSnoozeFolder = type == -6;
        this.isOutboxFolder = type == -5;
    }

    public void setUserSelectedType(int type) {
        this.userSelectedType = type;
    }

    @Override
    public boolean isOutline() {
        return false;
    }

    /**
     * True from either the stored flag or the type, so a flag restored as true counts even when
     * type is not -5.
     */
    public boolean isOutboxFolder() {
        return this.isOutboxFolder || this.type == -5;
    }

    public boolean isScheduleFolder() {
        return this.type == -7;
    }

    public boolean isLocalStarredFolder() {
        return this.type == -2;
    }

    public boolean isSharedFolder() {
        return this.sharedInbox != null;
    }

    public CCSharedInbox getSharedInbox() {
        return this.sharedInbox;
    }

    public void setSharedInbox(CCSharedInbox sharedInbox) {
        this.sharedInbox = sharedInbox;
    }

    /**
     * Case-insensitive, so "\\sent" matches "\\Sent". A null attribute array or null entry never
     * matches.
     */
    private boolean hasAttribute(String attribute) {
        if (this.attributes == null) {
            return false;
        }
        for (String attr : this.attributes) {
            if (attr != null && attr.equalsIgnoreCase(attribute)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indexed by system type 1 to 7, with an empty entry 0. Names are lower case because
     * matchScoreForFolderType lower-cases and trims the folder's name before comparing.
     */
    private static final String[][] kNamesForType = {
            {},
            {"inbox"},
            {"sent", "sent items", "sent mail", "sent messages"},
            {"drafts", "draft"},
            {"starred", "flagged"},
            {"junk", "spam", "junk e-mail", "junk email", "bulk mail"},
            {"trash", "deleted items", "deleted messages", "deleted", "bin"},
            {"archive", "archives", "all mail"},
    };

    /**
     * Special-use attribute per type, with the same indexing. Inbox has none, since it is
     * recognized by its path.
     */
    private static final String[] kAttributesForType = {
            null, null, "\\Sent", "\\Drafts", "\\Flagged", "\\Junk", "\\Trash", "\\Archive"
    };

    /**
     * Exchange well-known kind per type. Starred (4) has none, so it is matched by attribute or
     * name only.
     */
    private static final String[] kRemoteTypes = {
            null, ExchangeFolderType.INBOX, ExchangeFolderType.SENT, ExchangeFolderType.DRAFTS, null,
            ExchangeFolderType.JUNK, ExchangeFolderType.DELETED_ITEMS, ExchangeFolderType.ARCHIVE
    };

    /**
     * How well this folder fits a system type (1 Inbox ... 7 Archive); lower wins and
     * Integer.MAX_VALUE means no fit. A user's choice is -1, a server-declared role (IMAP special-use
     * attribute, Gmail's \All for Archive, Exchange well-known folder) is 0, and a known name is 10
     * plus its nesting level. Local folders fit no system type.
     */
    public int matchScoreForFolderType(int type) {
        // Negative own types are local folders, and only 1 to 7 are system types. The bounds check
        // also keeps the table lookups below in range.
        if (this.type < 0 || type < 1 || type > 7 || this.path() == null) {
            return Integer.MAX_VALUE;
        }
        if (this.userSelectedType != 0) {
            return this.userSelectedType == type ? -1 : Integer.MAX_VALUE;
        }
        // "INBOX" in any letter case is the Inbox by path and scores 0.
        if (type == 1 && this.path().equalsIgnoreCase("INBOX")) {
            return 0;
        }
        if (kRemoteTypes[type] != null && kRemoteTypes[type].equals(this.remoteType)) {
            return 0;
        }
        if (kAttributesForType[type] != null && this.hasAttribute(kAttributesForType[type])) {
            return 0;
        }
        if (type == 5 && this.hasAttribute("\\Spam")) {
            return 0;
        }
        if (type == 7 && this.hasAttribute("\\All")) {
            return 0;
        }
        // On Gmail the archive is All Mail, which the server declares; a label named Archive is not.
        if (type == 7 && this.mSession != null && this.mSession.isGmail()) {
            return Integer.MAX_VALUE;
        }
        // Example: a folder named " Sent Items " at level 1 becomes "sent items", which is in the
        // Sent list, so it scores 11. A top-level "Sent" scores 10 and wins because lower is
        // better.
        String ownName = (this.name != null ? this.name : this.localizedDisplayNameFromPath()).toLowerCase().trim();
        for (String known : kNamesForType[type]) {
            if (ownName.equals(known)) {
                return 10 + this.level();
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Last path part, used by scoring when name is null.
     */
    private String localizedDisplayNameFromPath() {
        String[] parts = this.path().split(Pattern.quote(this.pathDelimiter()));
        return parts[parts.length - 1];
    }

    //============================== Settings ===============================\\

    /**
     * Per-folder preferences, stored under keys made of path and username.
     */
    public synchronized CCPreferenceGroup prefs() {
        // Built on first use from path() and username() as they are at that moment. The cached
        // group is not rebuilt if either value changes later.
        if (this.prefs == null) {
            this.prefs = new CCPreferenceGroup(this.path(), this.username());
        }
        return this.prefs;
    }

    /**
     * Inbox and Sent are favorites until the user says otherwise.
     */
    public boolean favorited() {
        // Null means the preference was never set; a stored value is read as a Boolean.
        Object value = this.prefs().objectForPref(FPREF_KEY_FAVORITE, null);
        if (value == null) {
            return this.type == 1 || this.type == 2;
        }
        return (Boolean) value;
    }

    public void setFavorited(boolean favorited) {
        // Also sets the inherited field, although favorited() reads only the preference.
        this.favorited = favorited;
        this.prefs().setObject(favorited, FPREF_KEY_FAVORITE);
    }

    public boolean isWatched() {
        return this.prefs().boolForPref(FPREF_KEY_WATCH);
    }

    /**
     * A stored value wins. With nothing stored, Inbox, Sent, Trash and Archive show.
     */
    public boolean showInSlack() {
        Object value = this.prefs().objectForPref(FPREF_KEY_SLACK, null);
        if (value == null) {
            return this.type == 1 || this.type == 2 || this.type == 6 || this.type == 7;
        }
        return (Boolean) value;
    }

    public void setShowInSlack(boolean showInSlack) {
        this.prefs().setObject(showInSlack, FPREF_KEY_SLACK);
    }

    public int zIndex() {
        return this.prefs().integerForPref(FPREF_KEY_ZINDEX);
    }

    public void setZIndex(int zIndex) {
        this.prefs().setObject(zIndex, FPREF_KEY_ZINDEX);
    }

    /**
     * Returns zIndex unchanged; sortChildFolders orders siblings by it.
     */
    public int zIndexScaled() {
        return this.zIndex();
    }

    public boolean isDisabled() {
        return this.isDisabled;
    }

    public void setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    /**
     * Removes this folder's stored preferences, for an account that is going away.
     */
    public void cleanupDefaults() {
        // prefs() builds the group if it is not loaded yet, because the stored keys depend on path
        // and username.
        CCPreferenceGroup group = this.prefs();
        group.removePref(FPREF_KEY_FAVORITE);
        group.removePref(FPREF_KEY_SLACK);
        group.removePref(FPREF_KEY_WATCH);
        group.removePref(FPREF_KEY_COLOR);
        group.removePref(FPREF_KEY_ZINDEX);
    }

    //============================== Server state ===============================\\

    public long getUidValidity() {
        return this.uidValidity;
    }

    /**
     * Not persisted by itself; the value is written with the next persist.
     */
    public void setUidValidaity(long uidValidity) {
        this.uidValidity = uidValidity;
    }

    public long getHighestModSeq() {
        return this.highestModSeq;
    }

    /**
     * Set at the end of each server pass, which also stamps lastUpdated. A changed value is
     * persisted.
     */
    public void setHighestModSeq(long highestModSeq) {
        // lastUpdated is stamped even when the value is the same, so it tracks every finished
        // pass. The folder is only written when the modseq actually moves.
        boolean changed = this.highestModSeq != highestModSeq;
        this.highestModSeq = highestModSeq;
        this.lastUpdated = CanaryCoreUtilitiesManager.kUtils().dateDescription(new Date());
        if (changed) {
            this.persist();
        }
    }

    public int serverMessageCount() {
        return this.serverMessageCount;
    }

    public void setServerMessageCount(int count) {
        this.serverMessageCount = count;
    }

    /**
     * Synchronized together with the setter and both adjusters, so concurrent increments and
     * decrements do not lose updates.
     */
    public synchronized int serverUnreadEmails() {
        return this.serverUnreadEmails;
    }

    public synchronized void setServerUnreadEmails(int count) {
        // Clamped at zero: decrementing 2 by 3 leaves 0, not -1.
        this.serverUnreadEmails = Math.max(0, count);
    }

    public synchronized void incrementServerUnreadEmails(int count) {
        this.setServerUnreadEmails(this.serverUnreadEmails + count);
    }

    public synchronized void decrementServerUnreadEmails(int count) {
        this.setServerUnreadEmails(this.serverUnreadEmails - count);
    }

    public int limitIncrement() {
        return this.limitIncrement;
    }

    public void setLimitIncrement(int limitIncrement) {
        this.limitIncrement = limitIncrement;
    }

    /**
     * When the folder last finished a server pass, or a waiting string before the first one.
     */
    public String lastUpdated() {
        if (this.lastUpdated == null) {
            return CCLocalizationManager.STR(LocalStrings.Waiting);
        }
        return this.lastUpdated;
    }

    /**
     * Read and written under the folder's lock, the same lock the generation step holds when it
     * bumps modseq.
     */
    @Override
    public int modseq() {
        synchronized (this) {
            return this.modseq;
        }
    }

    public void setModseq(int modseq) {
        synchronized (this) {
            this.modseq = modseq;
        }
    }

    //============================== Persistence ===============================\\

    public ConcurrentHashMap serializedDict() {
        // Covers server identity, kind, settings and counters only. lastUpdated, preferences, sync
        // state and threads are not saved.
        ConcurrentHashMap dict = new ConcurrentHashMap();
        CCNullSafety.putMap(dict, "path", this.path);
        CCNullSafety.putMap(dict, "name", this.name);
        CCNullSafety.putMap(dict, "delimiter", this.delimiter);
        if (this.attributes != null) {
            // Saved as an ArrayList, which is the type the map constructor casts it back to.
            CCNullSafety.putMap(dict, "attributes", new ArrayList<>(Arrays.asList(this.attributes)));
        }
        CCNullSafety.putMap(dict, "remoteType", this.remoteType);
        CCNullSafety.putMap(dict, "imapFullname", this.imapFullname);
        CCNullSafety.putMap(dict, "exchangeFolderId", this.exchangeFolderId);
        CCNullSafety.putMap(dict, "exchangeFolderName", this.exchangeFolderName);
        CCNullSafety.putMap(dict, "exchangePath", this.exchangePath);
        CCNullSafety.putMap(dict, "isGraphFolder", this.isGraphFolder);
        CCNullSafety.putMap(dict, "type", this.type);
        CCNullSafety.putMap(dict, "userSelectedType", this.userSelectedType);
        CCNullSafety.putMap(dict, "isDisabled", this.isDisabled);
        CCNullSafety.putMap(dict, "isSnoozeFolder", this.isSnoozeFolder);
        CCNullSafety.putMap(dict, "isOutboxFolder", this.isOutboxFolder);
        CCNullSafety.putMap(dict, "uidValidity", this.uidValidity);
        CCNullSafety.putMap(dict, "highestModSeq", this.highestModSeq);
        CCNullSafety.putMap(dict, "serverMessageCount", this.serverMessageCount);
        CCNullSafety.putMap(dict, "serverUnreadEmails", this.serverUnreadEmails);
        CCNullSafety.putMap(dict, "limitIncrement", this.limitIncrement);
        // Saves username(), so the live session's name is stored when a session exists.
        CCNullSafety.putMap(dict, "username", this.username());
        return dict;
    }

    /**
     * Depends only on the saved fields, so changes to threads or sync state never make the folder
     * look changed.
     */
    public int serializedHash() {
        return this.serializedDict().hashCode();
    }

    public int lastPersistedHash() {
        return this.lastPersistedHash;
    }

    public void setLastPersistedHash(int hash) {
        this.lastPersistedHash = hash;
    }

    /**
     * Queued; CCFolderPersistOperation writes only when serializedHash changed.
     */
    public void persist() {
        CCFolderSynchronizationManager.kSync().persistFolder(this);
    }

    //============================== Counts ===============================\\

    /**
     * Uids of the messages stored locally for this folder: its server keys (type 0).
     */
    public CCUidSet localUids() {
        // Keys marked for deletion are left out. A uid is added once however many keys share it.
        CCUidSet uids = CCUidSet.newSet();
        for (CCKey key : CanaryCoreKeyCache.kKeys().keysForFolder(this)) {
            if (key.type == 0 && !key.needsDeletion.get()) {
                uids.addIndex(key.uid);
            }
        }
        return uids;
    }

    public int numUnreadEmails() {
        return this.numUnreadEmails;
    }

    /**
     * Counts the distinct unread messages that have a valid key here.
     */
    public void refreshUnreadCounts() {
        // Collects mids in a set, so a message with several keys here counts once. Messages being
        // moved out are not counted.
        Set<String> mids = new HashSet<>();
        for (CCKey key : CanaryCoreKeyCache.kKeys().keysForFolder(this)) {
            if (!key.needsDeletion.get() && !this.movingMids.contains(key.mid) && CCRealm.kRealm().isMidUnread(key.mid)) {
                mids.add(key.mid);
            }
        }
        this.numUnreadEmails = mids.size();
    }

    @Override
    public void updateInitialCounts() {
        this.refreshUnreadCounts();
        // Math.max keeps the value at 0 or above whatever lastIndex gives for an empty set.
        this.localSyncMaxMessageUid = Math.max(0L, this.localUids().lastIndex());
    }

    /**
     * Mids the folder currently shows.
     */
    public Set<String> visibleMids() {
        // Built from all sorted threads, so filtered-out threads count as well.
        Set<String> mids = new HashSet<>();
        for (CCThread thread : this.sortedHeaders()) {
            mids.addAll(thread.visibleMids());
        }
        return mids;
    }

    //============================== Threads ===============================\\

    private CCThread baseThread(CCThread thread) {
        // A snapshot is swapped for the cached thread with the same tid, so checks see its current
        // state. If the cache has no such thread, the snapshot itself is used.
        if (thread.isSnapshot) {
            CCThread base = caches.CanaryCoreThreadCache.kThreads().threadForTid(thread.tid);
            if (base != null) {
                return base;
            }
        }
        return thread;
    }

    /**
     * A snapshot with no cached base is returned as it is; otherwise a fresh snapshot for this
     * folder's type is made.
     */
    private CCThread snapshotOf(CCThread thread) {
        CCThread base = this.baseThread(thread);
        return base.isSnapshot ? base : base.snapshotForType(this.type);
    }

    /**
     * True when the thread does not belong here: no message of it is visible for this folder's
     * type with a key in this folder. Snoozed shows exactly the sleeping threads, which the Inbox
     * hides; local Starred shows starred threads; search and shared folders show what they are
     * given.
     */
    public boolean isThreadRedundant(CCThread thread) {
        // Checks run in order. A thread whose wake time has passed counts as awake, so it leaves
        // Snoozed and may show in the Inbox again. Starred is decided by the flag alone.
        if (thread == null) {
            return true;
        }
        CCThread base = this.baseThread(thread);
        boolean asleep = base.wakeTime() > CanaryCoreSnoozeManager.kCurrTime();
        if (this.isSnoozeFolder) {
            return !asleep;
        }
        if (this.type == 1 && asleep) {
            return true;
        }
        CCThread snapshot = this.snapshotOf(base);
        ArrayList<String> visible = snapshot.visibleMids();
        if (visible.isEmpty()) {
            return true;
        }
        if (this.type == -2) {
            return !snapshot.flags().contains(Flags.Flag.FLAGGED);
        }
        if (this.type == -3 || this.type == -8 || this.type == -5 || this.type == -7) {
            return false;
        }
        // One visible message that has a key here and is not being moved keeps the thread. A
        // thread whose only visible mid is in movingMids is redundant until the move settles.
        for (String mid : visible) {
            if (!this.movingMids.contains(mid) && CCRealm.kRealm().hasKeyForFolder(this, mid)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds, re-sorts or drops the given threads, then regenerates. Threads queued for a move are
     * left out until restoreMovingThread.
     */
    public void updateThreadHeaders(Set threads) {
        // Entries that are not threads are skipped. The copy is made on the caller's thread, so
        // later changes to the caller's set cannot reach the queued task.
        if (threads == null || threads.isEmpty()) {
            return;
        }
        ArrayList<CCThread> copy = new ArrayList<>();
        for (Object obj : threads) {
            if (obj instanceof CCThread) {
                copy.add((CCThread) obj);
            }
        }
        sortAsync(() -> {
            // The limiter is asked for a regeneration only when putThreads looked at a thread.
            if (this.putThreads(copy)) {
                this.limiter.update();
            }
        });
    }

    /**
     * Runs on the sorting queue. Returns whether anything was looked at.
     */
    private boolean putThreads(List<CCThread> threads) {
        // Each thread is removed and then added again, so a thread whose sort key changed is
        // placed anew and one that no longer belongs leaves. changed is set even when the end
        // result is the same.
        boolean changed = false;
        for (CCThread thread : threads) {
            if (thread == null || this.movingThreads.containsKey(thread.tid)) {
                continue;
            }
            CCThread snapshot = this.snapshotOf(thread);
            this.allHeaders.remove(snapshot);
            if (!this.isThreadRedundant(thread)) {
                this.allHeaders.put(snapshot);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Runs on the sorting queue. Returns whether a thread was dropped.
     */
    private boolean dropRedundantThreads() {
        boolean dropped = false;
        // Iterates over a copy, because threads are removed from allHeaders inside the loop.
        for (CCThread thread : (ArrayList<CCThread>) this.allHeaders.mutableCopy()) {
            if (this.isThreadRedundant(thread)) {
                this.allHeaders.remove(thread);
                dropped = true;
            }
        }
        return dropped;
    }

    /**
     * Drops the threads that no longer belong here and rebuilds the lists before returning.
     */
    public void purgeRedundantHeadersNow() {
        // Runs in place when already on the sorting queue, so it is safe to call from a queued
        // task.
        sortSync(() -> {
            this.dropRedundantThreads();
            this.generateHeadersHelper();
        });
    }

    /**
     * Re-checks every thread and rebuilds the lists before returning, so a caller comparing
     * modseq afterwards sees the change.
     */
    @Override
    public void refresh() {
        this.purgeRedundantHeadersNow();
    }

    /**
     * Regenerates directly instead of through the limiter, so the completion block runs only after
     * this thread's change is in the lists.
     */
    @Override
    public void revalidateThread(CCThread thread, ThreadOrganizerCompletionBlock completionBlock) {
        sortAsync(() -> {
            this.putThreads(CCNullSafety.newList(new CCThread[]{thread}));
            this.generateHeadersHelper();
            if (completionBlock != null) {
                completionBlock.call();
            }
        });
    }

    /**
     * Pairs by index, like CCFolderGroup: each merged-away thread still shown here is replaced by
     * the thread that absorbed it.
     */
    public void replaceThreadHeaders(ArrayList<CCThread> threads, ArrayList<CCThread> newHeaders) {
        // Example: with threads [A, B] and newHeaders [C], a displayed A is replaced by C. A
        // displayed B is only removed, because there is no second new entry. Old threads not
        // displayed here are left alone.
        sortAsync(() -> {
            boolean updated = false;
            for (int ii = 0; ii < threads.size(); ii++) {
                CCThread old = threads.get(ii);
                if (this.allHeaders.containsObject(old)) {
                    this.allHeaders.remove(old);
                    if (ii < newHeaders.size()) {
                        this.putThreads(CCNullSafety.newList(new CCThread[]{newHeaders.get(ii)}));
                    }
                    updated = true;
                }
            }
            if (updated) {
                this.limiter.update();
            }
        });
    }

    /**
     * The given threads become this folder's whole content, as the server listed them (Send Later).
     * A shown thread not among them is dropped with its keys here, and within a listed thread only
     * the mids listed for its tid keep their keys.
     */
    public void replaceThreadsByPurgingOldThread(Set<CCThread> threads, Map<Long, HashSet<String>> mids) {
        // The keep set is built first, and within each listed thread only mids missing from its
        // tid's listing lose their keys. A tid with no listing keeps all its keys. Every displayed
        // thread outside keep then leaves with all its keys. Finally the listed threads go through
        // putThreads, which can still drop them as redundant.
        sortAsync(() -> {
            Set<Long> keep = new HashSet<>();
            for (CCThread thread : threads) {
                keep.add(thread.tid);
                HashSet<String> listed = mids.get(thread.tid);
                for (String mid : thread.iterableMids()) {
                    if (listed != null && !listed.contains(mid)) {
                        CanaryCoreKeyCache.kKeys().removeKeyForFolder(this.path(), mid);
                    }
                }
            }
            for (CCThread shown : (ArrayList<CCThread>) this.allHeaders.mutableCopy()) {
                if (!keep.contains(shown.tid)) {
                    this.allHeaders.remove(shown);
                    for (String mid : shown.iterableMids()) {
                        CanaryCoreKeyCache.kKeys().removeKeyForFolder(this.path(), mid);
                    }
                }
            }
            this.putThreads(new ArrayList<>(threads));
            this.limiter.update();
        });
    }

    /**
     * The thread disappears from this folder at once; restoreMovingThread brings it back and
     * purgeMovingThread drops it for good.
     */
    public void willBeMovingMessageThread(CCThread thread) {
        if (thread == null) {
            return;
        }
        // Recorded before the removal, so any putThreads queued later skips the thread. The base
        // form is stored so restoreMovingThread puts back its current state.
        this.movingThreads.put(thread.tid, this.baseThread(thread));
        // Synchronous, so the thread is already gone from the lists when the delegates hear of the
        // move.
        sortSync(() -> this.removeThreadNow(thread));
        for (CCFolderDelegate delegate : this.delegates) {
            delegate.folderWillBeMovingMessageThread(thread);
        }
    }

    public void restoreMovingThread(CCThread thread) {
        if (thread == null) {
            return;
        }
        CCThread base = this.movingThreads.remove(thread.tid);
        // Falls back to the given thread when it was not queued here.
        this.updateThreadHeaders(CCNullSafety.newSet(new CCThread[]{base != null ? base : thread}));
    }

    public void purgeMovingThread(CCThread thread) {
        if (thread == null) {
            return;
        }
        // Leaves the move map at once. The removal from the lists then runs on the queue and asks
        // for a regeneration.
        this.movingThreads.remove(thread.tid);
        sortAsync(() -> {
            this.removeThreadNow(thread);
            this.limiter.update();
        });
    }

    public boolean hasQueuedThreadForMove(CCThread thread) {
        return thread != null && this.movingThreads.containsKey(thread.tid);
    }

    /**
     * Runs on the sorting queue.
     */
    private void removeThreadNow(CCThread thread) {
        // Also clears the thread from the published lists and bumps modseq, so readers see it gone
        // without waiting for a full generation.
        this.allHeaders.remove(thread);
        synchronized (this) {
            CCNullSafety.removeList(this.sorted, thread);
            CCNullSafety.removeSet(this.sortedTids, thread.tid);
            CCNullSafety.removeList(this.filteredThreads, thread);
            this.modseq++;
        }
    }

    /**
     * Sent uses the sent-date comparator when one is set. Every folder otherwise uses the app-wide
     * comparator, and failing both the newest received comes first.
     */
    private Comparator activeComparator() {
        if (this.type == 2 && CanaryCoreActiveManager.kCore().sentDateComparator != null) {
            return CanaryCoreActiveManager.kCore().sentDateComparator;
        }
        if (CanaryCoreActiveManager.activeComparator != null) {
            return CanaryCoreActiveManager.activeComparator;
        }
        // Arguments are reversed for descending order: received times 200 and 100 put the thread
        // at 200 first.
        return (Comparator<CCThread>) (t1, t2) -> Long.compare(t2.receivedTime(), t1.receivedTime());
    }

    /**
     * Coalesces requests like CCFolderGroup: while a generation runs, further calls only ask for
     * one more.
     */
    public void generateHeaders() {
        // Only one generation per folder is queued at a time. Any number of calls during a run set
        // needsGenerate, and the finishing run starts exactly one more.
        synchronized (this) {
            if (this.isGenerating) {
                this.needsGenerate = true;
                return;
            }
            this.isGenerating = true;
        }
        sortAsync(() -> {
            this.generateHeadersHelper();
            synchronized (this) {
                this.isGenerating = false;
                if (this.needsGenerate) {
                    this.needsGenerate = false;
                    // Called while holding the lock; generateHeaders takes the same lock again,
                    // which is allowed because Java monitors are reentrant.
                    this.generateHeaders();
                }
            }
        });
    }

    /**
     * Runs on the sorting queue: sorts the threads, applies the predicates, bumps modseq and tells
     * the delegates and views.
     */
    private void generateHeadersHelper() {
        try {
            int generation = cleaningGeneration.get();
            // A folder behind the global count empties allHeaders and restarts local sync from the
            // first page. This generation then publishes empty lists.
            if (this.seenCleaningGeneration != generation) {
                this.seenCleaningGeneration = generation;
                this.allHeaders.removeAllObjects();
                this.localSyncOffset = 0;
                this.mHasFinishedLocalSync = false;
            }

            // The comparator is set on every run, so a change of the app's sort order shows on the
            // next generation.
            this.allHeaders.setComparator(this.activeComparator());
            ArrayList<CCThread> all = this.allHeaders.mutableCopy();
            Predicate predicate = this.compoundPredicate;
            ArrayList<CCThread> filtered = predicate != null
                    ? (ArrayList<CCThread>) all.stream().filter(predicate).collect(Collectors.toCollection(ArrayList::new))
                    : new ArrayList<>(all);

            // Whole new lists are swapped in under the lock, so a reader copying them sees either
            // all of the old state or all of the new.
            synchronized (this) {
                this.sorted = all;
                this.sortedTids = new HashSet<>();
                for (CCThread thread : all) {
                    this.sortedTids.add(thread.tid);
                }
                this.filteredThreads = filtered;
                this.modseq++;
            }
            this.visibleMinUid = this.minVisibleUid(all);

            this.limiter.setFinishedUpdate();
            this.notifyDelegates();
            if (this.isActive()) {
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
            }

            // Blocks are copied and then cleared before they run. A block that registers another
            // defers it to the following generation.
            Set blocks = new HashSet(this.completionBlocks);
            this.completionBlocks.clear();
            for (Object block : blocks) {
                ((ThreadOrganizerCompletionBlock) block).call();
            }
        } catch (Exception e) {
            // The exception does not leave this method, so generateHeaders still resets
            // isGenerating and the queue keeps working.
            CCLog.e(TAG, "[" + this.path() + "] Generating failed: " + e);
        }
    }

    /**
     * The lowest server uid among the messages shown, or 0 when none is.
     */
    private long minVisibleUid(ArrayList<CCThread> threads) {
        // Example: displayed messages with server uids 40 and 12 give 12. Keys other than type 0
        // are ignored.
        long min = Long.MAX_VALUE;
        for (CCThread thread : threads) {
            for (String mid : thread.visibleMids()) {
                for (CCKey key : CanaryCoreKeyCache.kKeys().keysForFolder(this.path(), mid)) {
                    if (key.type == 0 && key.uid < min) {
                        min = key.uid;
                    }
                }
            }
        }
        return min == Long.MAX_VALUE ? 0 : min;
    }

    /**
     * completionBlock is called without a null check, so it has to be non-null.
     */
    public void organizeThreadsWithCompletionBlock(ThreadOrganizerCompletionBlock completionBlock) {
        sortAsync(() -> {
            this.generateHeadersHelper();
            completionBlock.call();
        });
    }

    @Override
    public void registerRefreshCompletionBlock(ThreadOrganizerCompletionBlock completionBlock) {
        this.completionBlocks.add(completionBlock);
    }

    /**
     * Drops the shown threads; local sync loads them again from the first page. The Sent folder
     * keeps its threads, which contact suggestions and importance read while it is not shown.
     */
    @Override
    public void cleanupHeaders() {
        if (this.type == 2) {
            return;
        }
        sortAsync(() -> {
            this.allHeaders.removeAllObjects();
            synchronized (this) {
                this.sorted = new ArrayList<>();
                this.sortedTids = new HashSet<>();
                this.filteredThreads = new ArrayList<>();
                this.modseq++;
            }
            // Resetting the offset and the finished flag makes the next local sync start again
            // from the first page.
            this.localSyncOffset = 0;
            this.mHasFinishedLocalSync = false;
        });
    }

    /**
     * Unfiltered, unlike headers().
     */
    public ArrayList<CCThread> allHeaders() {
        synchronized (this) {
            return new ArrayList<>(this.sorted);
        }
    }

    /**
     * Returns the filtered list only while a predicate flag is set. Callers hold the folder's
     * lock, because the fields are swapped under it.
     */
    private ArrayList<CCThread> activeArray() {
        if (this.hasPredicate || this.hasFocusPredicate || this.hasGmailPredicate) {
            return this.filteredThreads;
        }
        return this.sorted;
    }

    @Override
    public ArrayList headers() {
        synchronized (this) {
            return new ArrayList<>(this.activeArray());
        }
    }

    @Override
    public ArrayList<CCThread> sortedHeaders() {
        synchronized (this) {
            return new ArrayList<>(this.sorted);
        }
    }

    @Override
    public int numMessages() {
        synchronized (this) {
            return this.activeArray().size();
        }
    }

    /**
     * Indexes the same list that numMessages counts; an index past its end throws
     * IndexOutOfBoundsException.
     */
    @Override
    public CCThread messageAtIndex(int i) {
        synchronized (this) {
            return this.activeArray().get(i);
        }
    }

    @Override
    public int indexForHeader(CCThread t) {
        synchronized (this) {
            return this.activeArray().indexOf(t);
        }
    }

    /**
     * Compares by tid, so another snapshot of the same thread counts. It ignores the filter and
     * checks all sorted threads.
     */
    @Override
    public boolean containsThread(@Nonnull CCThread t) {
        synchronized (this) {
            return this.sortedTids.contains(t.tid);
        }
    }

    //============================== Predicates ===============================\\

    /**
     * ANDs the active, Gmail and focus predicates; null when none is set.
     */
    private void refreshCompoundPredicate() {
        // Predicates are combined in order: the active list, then Gmail, then focus. Predicate.and
        // stops at the first false. The setters below call this under the folder's lock, and it
        // then queues a generation.
        ArrayList<Predicate> preds = new ArrayList<>();
        if (this.activePredicate != null) {
            preds.addAll(this.activePredicate);
        }
        if (this.gmailPredicate != null) {
            preds.add(this.gmailPredicate);
        }
        if (this.focusPredicate != null) {
            preds.add(this.focusPredicate);
        }
        Predicate compound = null;
        for (Predicate pred : preds) {
            compound = compound == null ? pred : compound.and(pred);
        }
        this.compoundPredicate = compound;
        this.modseq++;
        this.generateHeaders();
    }

    /**
     * The has-flags are updated even when the predicate is unchanged, but the rebuild runs only on
     * a real change.
     */
    @Override
    public void setActivePredicate(List<Predicate> predicate) {
        synchronized (this) {
            this.hasPredicate = predicate != null && !predicate.isEmpty();
            this.needsFilter = this.hasPredicate;
            if (!CCNullSafety.nullSafeEquals(this.activePredicate, predicate)) {
                this.activePredicate = predicate;
                this.refreshCompoundPredicate();
            }
        }
    }

    @Override
    public void setFocusPredicate(Predicate p) {
        synchronized (this) {
            this.hasFocusPredicate = p != null;
            if (!CCNullSafety.nullSafeEquals(this.focusPredicate, p)) {
                this.focusPredicate = p;
                this.refreshCompoundPredicate();
            }
        }
    }

    @Override
    public void setGmailPredicate(Predicate p) {
        synchronized (this) {
            this.hasGmailPredicate = p != null;
            if (!CCNullSafety.nullSafeEquals(this.gmailPredicate, p)) {
                this.gmailPredicate = p;
                this.refreshCompoundPredicate();
            }
        }
    }

    /**
     * Rebuilds even though the predicate object is the same, because its answers have changed.
     * Folders without a focus predicate are left alone.
     */
    @Override
    public void focusPredicateNeedsUpdate() {
        synchronized (this) {
            if (this.hasFocusPredicate) {
                this.refreshCompoundPredicate();
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
            }
        }
    }

    /**
     * A shown thread whose state changed is filtered again with the next generation.
     */
    @Override
    public void evaluateFilterForThread(CCThread thread) {
        // Only a displayed thread under an active filter needs filtering again.
        if (thread != null && this.compoundPredicate != null && this.containsThread(thread)) {
            this.limiter.update();
        }
    }

    //============================== Activity and sync ===============================\\

    @Override
    public boolean isActive() {
        return this.isActive.get();
    }

    /**
     * Activation loads the folder from the local store and starts idling where it applies;
     * deactivation drops the shown threads.
     */
    @Override
    public void setIsActive(boolean isActive) {
        // Locking the flag makes the check and the set one step, so two calls with the same value
        // cause one activation. The work that follows runs outside the lock.
        synchronized (this.isActive) {
            if (this.isActive.get() == isActive) {
                return;
            }
            this.isActive.set(isActive);
        }
        if (isActive) {
            // The offset is reset before synchronizeLocally, so loading starts from the first
            // page.
            this.localSyncOffset = 0;
            this.mHasFinishedLocalSync = false;
            this.synchronizeLocally();
            this.limiter.update();
        } else {
            this.cleanupHeaders();
        }
    }

    public boolean hasCompletedInitialSync() {
        return this.hasCompletedInitialSync.get();
    }

    public void setHasCompletedInitialSync(boolean completed) {
        this.hasCompletedInitialSync.set(completed);
    }

    /**
     * True while any of the three is busy: a registered server sync, a registered status sync or
     * the index's own sync.
     */
    @Override
    public boolean isSyncing() {
        return this.isRegisteredForServerSync || this.isRegisteredForStatusSync.get() || this.index.isSyncing;
    }

    /**
     * A user is waiting when one of their moves out of this folder is still pending.
     */
    public boolean isUserWaitingOnSync() {
        return this.pendingUserMoves.get() > 0;
    }

    /**
     * The overlay shows only before the first sync has finished and while nothing is displayed.
     */
    @Override
    public boolean shouldDisplayDownloadingOverlay() {
        return !this.hasCompletedInitialSync() && this.numMessages() == 0;
    }

    /**
     * A single folder syncs only itself; the set has this one entry.
     */
    @Override
    public Set syncFolders() {
        Set folders = new HashSet();
        folders.add(this);
        return folders;
    }

    /**
     * Local content is requested before the server status pass.
     */
    @Override
    public void synchronize() {
        this.synchronizeLocally();
        this.synchronizeServer();
    }

    @Override
    public void synchronizeLocally() {
        CCFolderSynchronizationManager.kSync().synchronizeLocalContentForFolder(this, null);
    }

    @Override
    public void synchronizeServer() {
        CCFolderSynchronizationManager.kSync().synchronizeServerFolderStatus(this);
    }

    /**
     * The next status pass fetches every uid again, as on a first sync.
     */
    @Override
    public void synchronizeFully() {
        this.index.resetSyncCount();
        this.synchronizeServer();
    }

    /**
     * Asks the next status pass to sync flags again even without a server modseq.
     */
    @Override
    public void synchronizeQuickly() {
        this.flagSyncModseq++;
        this.synchronizeServer();
    }

    /**
     * IDLE reported a change: the next status pass takes the full path until one succeeds.
     */
    @Override
    public void synchronizeOnIdle() {
        this.idleSyncs++;
        // idleSyncs is reset only on success, so failed passes keep it above zero.
        CCFolderSynchronizationManager.kSync().synchronizeServerFolderStatus(this, success -> {
            if (success) {
                this.idleSyncs = 0;
            }
        });
    }

    /**
     * IDLE watches one folder per account: All Mail on Gmail, the Inbox elsewhere.
     */
    @Override
    public void idleIfNeeded() {
        if (this.mSession == null) {
            return;
        }
        // Example: a Gmail account's Inbox returns here without idling, and its Archive (7) idles.
        boolean watches = this.mSession.isGmail() ? this.type == 7 : this.type == 1;
        if (!watches) {
            return;
        }
        // Created once under the lock, so two calls cannot make two watchers; startIfNeeded runs
        // outside it.
        synchronized (this) {
            if (this.idle == null) {
                this.idle = new CCFolderIdle(this);
            }
        }
        this.idle.startIfNeeded();
    }

    /**
     * Drops the downloads queued for this folder; a later server sync queues them again.
     */
    public void removeQueuedDownloads() {
        // Clears the three queued uid sets under the index's monitor; the to-do counters are then
        // set to the done counters.
        synchronized (this.index) {
            this.index.fetchSubsets.clear();
            this.index.syncSubsets.clear();
            this.index.fetchingSet.clear();
        }
        this.messagesToDownload = this.messagesDownloaded;
        this.flagsToDownload = this.flagsDownloaded;
    }

    /**
     * Queues a download of the given uids: CCUidSets or single uids.
     */
    public void updateWithIndexSets(ArrayList sets) {
        // Entries of other types are ignored, and an empty result queues nothing.
        CCUidSet uids = CCUidSet.newSet();
        for (Object obj : sets) {
            if (obj instanceof CCUidSet) {
                uids.addIndexes((CCUidSet) obj);
            } else if (obj instanceof Number) {
                uids.addIndex(((Number) obj).longValue());
            }
        }
        if (uids.size() > 0) {
            this.index.updateWithFetchSet(uids, true);
        }
    }

    //============================== Delegates ===============================\\

    public void registerDelegate(CCFolderDelegate delegate) {
        this.delegates.add(delegate);
    }

    public void unregisterDelegate(CCFolderDelegate delegate) {
        this.delegates.remove(delegate);
    }

    /**
     * Called after every generation. The delegate set is concurrent, so a delegate may unregister
     * during the loop without an exception.
     */
    public void notifyDelegates() {
        for (CCFolderDelegate delegate : this.delegates) {
            delegate.folderDidFinishSync(this);
        }
    }

    //============================== Outline ===============================\\

    public ArrayList<CCFolder> childFolders() {
        synchronized (this.childFolders) {
            return new ArrayList<>(this.childFolders);
        }
    }

    /**
     * parent is set even when the child is already registered, so registering again points it back
     * at this folder.
     */
    public void registerChildFolder(CCFolder folder) {
        synchronized (this.childFolders) {
            if (!this.childFolders.contains(folder)) {
                this.childFolders.add(folder);
            }
            folder.parent = this;
        }
    }

    /**
     * Each child's parent is cleared before the list is emptied, so no child keeps pointing here.
     */
    public void removeAllChildFolders() {
        synchronized (this.childFolders) {
            for (CCFolder child : this.childFolders) {
                child.parent = null;
            }
            this.childFolders.clear();
        }
    }

    /**
     * Siblings are ordered by zIndexScaled and then by path, and the recursion sorts the whole
     * subtree. A folder with z -1 comes first, and two with z 0 order as "A" before "B".
     */
    public void sortChildFolders() {
        synchronized (this.childFolders) {
            this.childFolders.sort((f1, f2) -> {
                int z = Integer.compare(f1.zIndexScaled(), f2.zIndexScaled());
                return z != 0 ? z : f1.path().compareTo(f2.path());
            });
            for (CCFolder child : this.childFolders) {
                child.sortChildFolders();
            }
        }
    }

    /**
     * Children in the account's full folder tree, disabled ones included (folder settings).
     */
    public ArrayList<CCFolder> allHiddenChildFolders() {
        synchronized (this.hiddenChildFolders) {
            return new ArrayList<>(this.hiddenChildFolders);
        }
    }

    public void registerHiddenChildFolder(CCFolder folder) {
        synchronized (this.hiddenChildFolders) {
            if (!this.hiddenChildFolders.contains(folder)) {
                this.hiddenChildFolders.add(folder);
            }
        }
    }

    public void clearAllHiddenFolders() {
        synchronized (this.hiddenChildFolders) {
            this.hiddenChildFolders.clear();
        }
    }

    /**
     * True for this folder or any descendant among the visible children; the hidden children are
     * not searched.
     */
    @Override
    public boolean encompassesOutline(@Nonnull CCFolderObject outline) {
        if (this.equals(outline)) {
            return true;
        }
        for (CCFolder child : this.childFolders()) {
            if (child.encompassesOutline(outline)) {
                return true;
            }
        }
        return false;
    }

    //============================== Contacts ===============================\\

    /**
     * The correspondents of the shown threads, newest first, matching term when one is given.
     */
    @Override
    public ArrayList recentContacts(int limit, String appendingString) {
        // Walks threads in sort order, so contacts of earlier threads come first. Duplicates are
        // found by lower-cased mailbox. Contacts without a mailbox are skipped, and so are those
        // not matching a given term. A limit of 0 returns an empty list.
        ArrayList<CCContact> contacts = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (CCThread thread : this.sortedHeaders()) {
            if (contacts.size() >= limit) {
                break;
            }
            for (Object obj : thread.recipientContacts()) {
                CCContact contact = (CCContact) obj;
                if (contacts.size() >= limit || contact.mailbox() == null) {
                    continue;
                }
                if (appendingString != null && !appendingString.isEmpty() && !contact.matchesFullTerm(appendingString)) {
                    continue;
                }
                if (seen.add(contact.mailbox().toLowerCase())) {
                    contacts.add(contact);
                }
            }
        }
        return contacts;
    }

    @Override
    public ArrayList recentContacts(int limit) {
        return this.recentContacts(limit, null);
    }

    /**
     * The extra argument is ignored; this is the same as the two-argument form.
     */
    @Override
    public ArrayList recentContacts(int limit, String appendingString, boolean includeGuesses) {
        return this.recentContacts(limit, appendingString);
    }

    /**
     * The flags argument is ignored; this is the same as the two-argument form.
     */
    @Override
    public ArrayList recentContacts(int limit, String appendingString, int flags) {
        return this.recentContacts(limit, appendingString);
    }

    /**
     * Scores each correspondent of the shown threads, newer threads weighing more.
     */
    @Override
    public void updatedOrderedContacts(CCContactSearchResult searchResult, String searchString) {
        // Example: the third thread scores 1/3 for each matching contact. A contact in several
        // threads is recorded once per thread.
        ArrayList<CCThread> threads = this.sortedHeaders();
        for (int i = 0; i < threads.size(); i++) {
            double score = 1.0 / (i + 1);
            for (Object obj : threads.get(i).recipientContacts()) {
                CCContact contact = (CCContact) obj;
                if (searchString == null || searchString.isEmpty() || contact.matchesFullTerm(searchString)) {
                    searchResult.recordContact(contact, score);
                }
            }
        }
    }

    /**
     * Mids of the newest tracked messages sent from this folder.
     */
    @Override
    public Set recentTrackingMids(int limit) {
        // At most one mid per thread. The limit is checked before each thread, so the set never
        // grows past it.
        Set<String> mids = new HashSet<>();
        for (CCThread thread : this.sortedHeaders()) {
            if (mids.size() >= limit) {
                break;
            }
            CCHeader header = thread.firstTrackingHeaderOfType();
            if (header != null) {
                mids.add(header.mid);
            }
        }
        return mids;
    }

    /**
     * Size of the shown threads when serialized, or -1 when they can't be.
     */
    public long sizeInMemory() {
        // Measured by Java serialization of a copy of the sorted threads. An IOException, such as
        // NotSerializableException from a thread that cannot be serialized, gives -1.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this.sortedHeaders());
            return bytes.toByteArray().length;
        } catch (IOException e) {
            return -1;
        }
    }
}
