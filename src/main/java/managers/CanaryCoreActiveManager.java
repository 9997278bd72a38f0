/*
 * Keeps the application's single record of what the user is looking at: the selected folder or
 * unified folder group, the account session, thread, contact, search state and the comparator used
 * to sort thread lists. Folders enter through registerUniqueFolder, which scores each one against
 * role types, files it under a unified system group or a per-account group, and restores the
 * persisted selection as folders arrive; unregisterUniqueFolder reverses this. folderGroups is
 * read by position, so the insertion order in ensureOutlineFolders fixes which index each role
 * accessor and outlineObjectForType uses. Selection changes go through setActiveFolderObject and
 * the setActiveThread overloads, which update the view manager and post notifications; the shared
 * instance is reached through kCore().
 */
package managers;

import async.Executor;
import async.ParallelExecutor;

import caches.CanaryCoreThreadCache;

import classes.CCOrderedDictionary;
import classes.CCSharedInboxRoute;

import java.awt.Button;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import managers.blocks.ActiveFolderFallbackBlock;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.CanaryCoreViewManager;

import objects.CCContact;
import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCFolderObject;
import objects.CCHeader;
import objects.CCNullSafety;
import objects.CCPlatformType;
import objects.CCSavedSearch;
import objects.CCSession;
import objects.CCThread;
import objects.CCThreadSafeSet;

import render.UniqueArray;

import resource.DrawableNames;

import shared.CCHandler;
import shared.CCLog;

public class CanaryCoreActiveManager {
    /**
     * Number of unified system groups created by ensureOutlineFolders (indices 0 to 9); groups at
     * this index and beyond are per-account groups, which unregisterUniqueFolder may drop when
     * they become empty.
     */
    private static final int SYSTEM_FOLDER_COUNT = 10;
    private static String TAG = "[Active]";

    /**
     * Cached type of the selection, written by setActiveFolderObject; set to -3 when the selection
     * is cleared, whereas activeFolderType() returns 0 in that case.
     */
    public int activeFolderType;
    public CCContact activeContact;

    public CCThreadSafeSet readThreadsUsingFilter;
    public ArrayList draggedAttachments;
    public CCContact searchContact;
    public CCHeader activeHeader;
    public CCContact threadContact;
    public CCSavedSearch activeSearch;
    public CCSession activeSession;
    public boolean isOutboxActive;
    public boolean isScheduleActive;
    public boolean isTrashOrSpamActive;
    public boolean isAnimatingRemove;
    public Comparator sentDateComparator;
    public Comparator wakeDateComparator;
    public boolean favoriteModeEnabled;
    public boolean shouldShowAllFolders = false;
    public boolean showCalendar = false;
    public Button cleanerButton;
    public Set syncFolders;
    public boolean canAutoMarkAsRead;
    public Integer lastSelectedRow;
    public Integer refreshModseq = 0;

    /**
     * Message ids added through setActiveMids; this class only adds to the set, never removes from
     * it.
     */
    private Set<String> activeMids = new HashSet<>();
    /**
     * Built by ensureOutlineFolders with id -3 alongside the system groups, but not placed in
     * folderGroups.
     */
    private CCFolder searchFolder;
    private CCSharedInboxRoute activeSharedInboxRoute;
    private CCThread activeThread;
    private String activeTaskId;
    /**
     * Either ReceivedDate or SentDate; setActiveFolderObject switches it per folder type and
     * updateComparator reads it.
     */
    private String dateSortType = "ReceivedDate";
    private boolean isAutoCleanerEnabled, isSelectionModeOn, makeSelectable;
    private boolean isAsc = false;

    /**
     * Initialised to Date and not reassigned in this class, so updateComparator takes one of its
     * two date branches.
     */
    private String sortType = "Date";
    private AtomicBoolean isSearching = new AtomicBoolean(false);
    /**
     * Holds the selected folder or group, and is also the monitor that setActiveFolderObject and
     * withActiveFolder lock, so a block run through withActiveFolder cannot see the selection
     * swapped underneath it.
     */
    private AtomicReference<CCFolderObject> activeFolderObject = new AtomicReference<>();
    /**
     * Every folder currently registered; membership is the guard that makes registerUniqueFolder
     * and unregisterUniqueFolder act only once per folder.
     */
    private UniqueArray<CCFolder> foldersHash = new UniqueArray<>();
    /**
     * Ordered by insertion and read both by key and by index: positions 0 to 9 are the system
     * groups from ensureOutlineFolders, later positions are account groups keyed by session
     * username.
     */
    public CCOrderedDictionary<CCFolderGroup> folderGroups = new CCOrderedDictionary<>();

    private Set baseSyncFolders = new HashSet();
    private ConcurrentHashMap notificationsDict = new ConcurrentHashMap();
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private volatile static CanaryCoreActiveManager mInstance;

    /**
     * Static, so every sort that uses it shares the order last built by updateComparator; the
     * constructor builds the first one.
     */
    public static Comparator activeComparator;

    /**
     * A folder is appended on each registration and removed on unregistration.
     */
    private ArrayList singleSyncFolders = new ArrayList();

    /**
     * Field initialisers have already set sortType, dateSortType and isAsc, so updateComparator
     * can build activeComparator here; ensureOutlineFolders runs first and may already activate a
     * restored group, posting notifications while the instance is still being built.
     */
    public CanaryCoreActiveManager() {
        readThreadsUsingFilter = new CCThreadSafeSet();
        ensureOutlineFolders();
        updateComparator();

        // Newest sent time first: for v1 = 10 and v2 = 20, Double.compare(20, 10) is positive, so
        // thread1 sorts after thread2.
        sentDateComparator = (thread1, thread2) -> {
            double v1 = ((CCThread) thread1).sentTime();
            double v2 = ((CCThread) thread2).sentTime();
            return Double.compare(v2, v1);
        };

        // Same ordering by wake time, largest value first.
        wakeDateComparator = (thread1, thread2) -> {
            double v1 = ((CCThread) thread1).wakeTime();
            double v2 = ((CCThread) thread2).wakeTime();
            return Double.compare(v2, v1);
        };
    }

    /**
     * Creates the instance on first use; the second null check inside the class lock stops two
     * threads that both saw null from constructing it twice.
     */
    private static CanaryCoreActiveManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreActiveManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreActiveManager();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreActiveManager kCore() {
        return getInstance();
    }

    /**
     * Returns the contact for the current mode, the search contact while searching and the thread
     * contact otherwise, matching where setActiveContact stores it.
     */
    public CCContact activeContact() {
        if (isSearching())
            return this.searchContact;
        return this.threadContact;
    }

    /**
     * Restarts local synchronisation of the selection from offset 0; groups are skipped because
     * only CCFolder carries these sync fields.
     */
    public void activeFolderLocalSync() {
        CCFolderObject activeFolder = activeFolderObject.get();
        if (activeFolder instanceof CCFolder) {
            CCFolder folder = (CCFolder) activeFolder;
            folder.localSyncOffset = 0;
            folder.mHasFinishedLocalSync = false;
            folder.synchronizeLocally();

            // The background task holds only a weak reference, so a queued limiter update does not
            // keep the folder alive and is skipped if the folder has been collected.
            WeakReference<CCFolder> folderRef = new WeakReference<>(folder);
            ParallelExecutor.kAsync().executeAsync(() -> {
                CCFolder f = folderRef.get();
                if (f == null) return;
                f.limiter.update();
            });
        }
    }

    public CCFolderObject activeFolderObject() {
        CCFolderObject activeFolder = activeFolderObject.get();
        return activeFolder;
    }

    /**
     * Reads the live selection and returns 0 when nothing is selected.
     */
    public int activeFolderType() {
        if (activeFolderObject() != null)
            return activeFolderObject().type();
        return 0;
    }

    public CCSharedInboxRoute activeSharedInboxRoute() {
        return activeSharedInboxRoute;
    }

    /**
     * Maps the selection to a thread-type code: 2 for trash or junk, 3 snoozed, 4 archive, 5
     * outbox, 7 send later, 1 otherwise. Each role accessor resolves to the active session's
     * folder when a session is set and to the unified group otherwise, so the comparison matches
     * whichever of the two is selected.
     */
    public int activeThreadType() {
        if (CCNullSafety.nullSafeEquals(activeFolderObject(), this.trash())
                || CCNullSafety.nullSafeEquals(activeFolderObject(), this.junk())) {
            return 2;
        } else if (CCNullSafety.nullSafeEquals(activeFolderObject(), this.snoozed())) {
            return 3;
        } else if (CCNullSafety.nullSafeEquals(activeFolderObject(), this.archive())) {
            return 4;
        } else if (CCNullSafety.nullSafeEquals(activeFolderObject(), this.outbox())) {
            return 5;
        } else if (CCNullSafety.nullSafeEquals(activeFolderObject(), this.schedule())) {
            return 7;
        } else {
            return 1;
        }
    }

    /**
     * All role accessors share one rule: use the active session's folder for that role when both
     * exist, otherwise the unified system group at the fixed index ensureOutlineFolders gave it.
     * Index 9 is the group inserted as Archive.
     */
    public CCFolderObject archive() {
        CCSession session = this.activeSession;
        if (session != null && session.archive() != null)
            return session.archive();

        return folderGroups.get(9);
    }

    /**
     * Clears session and selection directly, without unmarking the previous folder as active,
     * persisting anything or posting notifications.
     */
    public void cleanup() {
        activeSession = null;
        activeFolderObject.set(null);
    }

    /**
     * Only while searching, posts an empty search term so listeners reset the search.
     */
    public void clearSearch() {
        if (isSearching.get()) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.SearchTermRequested,
                    CCNullSafety.newMap("term", ""));
        }
    }

    public String defaultAppName() {
        return CanaryCoreUtilitiesManager.kUtils().defaultAppName();
    }

    public void displayFolderHierarchy() {
        CCLog.d(TAG, "FolderHierarchy" + folderGroups.toString());
    }

    /**
     * Index 3 is the group inserted as Drafts.
     */
    public CCFolderObject drafts() {
        CCSession session = this.activeSession;
        if (session != null && session.drafts() != null)
            return session.drafts();

        return folderGroups.get(3);
    }

    /**
     * Builds the ten system groups once, while folderGroups is empty. Their insertion order fixes
     * the indices that every role accessor, outlineObjectForType and unifiedOutlines rely on, so a
     * new or moved entry must be mirrored in all of them.
     */
    public void ensureOutlineFolders() {
        synchronized (folderGroups) {
            if (folderGroups.size() == 0) {
                ensureOutlineObjectForKey("Inbox", DrawableNames.round_inbox_24, 1);
                ensureOutlineObjectForKey("Snoozed", DrawableNames.round_access_time_24, -6);
                ensureOutlineObjectForKey("Starred", DrawableNames.round_star_24, -2);
                ensureOutlineObjectForKey("Drafts", DrawableNames.round_drafts_24, 3);
                ensureOutlineObjectForKey("Outbox", DrawableNames.round_outbox_24, -5);
                ensureOutlineObjectForKey("Sent", DrawableNames.ios_send_24, 2);
                ensureOutlineObjectForKey("Send Later", DrawableNames.ic_schedule_send_filled_ios, -7);
                ensureOutlineObjectForKey("Junk", DrawableNames.round_error_24, 5);
                ensureOutlineObjectForKey("Trash", DrawableNames.round_delete_24, 6);
                ensureOutlineObjectForKey("Archive", DrawableNames.round_archive_24, 7);
                searchFolder = new CCFolder(-3, "Search");

                // Restore the last selected folder group.
                String selectedKey = (String) CanaryCoreUserDefaults.kDefaults().getObject(CanaryCorePreferencesManager.KEY_PREFS_ACTIVE_FOLDER);
                // Only group keys are restored here; a persisted folder key is matched later, in
                // registerUniqueFolder, once that folder is registered.
                if (selectedKey != null && selectedKey.startsWith("CCFolderGroup")) {
                    for (CCFolderGroup aGroup : folderGroups.values()) {
                        if (aGroup.uniqueKey().equals(selectedKey)) {
                            this.setActiveFolderObject(aGroup);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates an empty group for the key on first use and returns it; registerUniqueFolder uses
     * this to append per-account groups after the system groups.
     */
    public CCFolderGroup ensureOutlineObjectForKey(String key) {
        synchronized (folderGroups) {
            if (key != null) {
                if (folderGroups.containsKey(key) == false) {
                    folderGroups.put(key, new CCFolderGroup(key));
                }
            }
        }
        return folderGroups.get(key);
    }

    /**
     * Adds a system group with icon and type code only when the key is absent, so repeated calls
     * keep the existing group.
     */
    public void ensureOutlineObjectForKey(String key, DrawableNames icon, int typeObject) {
        synchronized (folderGroups) {
            if (key != null) {
                if (folderGroups.containsKey(key) == false) {
                    folderGroups.put(key, new CCFolderGroup(key, icon, typeObject));
                }
            }
        }
    }

    public String getActiveTaskId() {
        return activeTaskId;
    }

    public CCThread getActiveThread() {
        return this.activeThread;
    }

    /**
     * Index 0 is the unified Inbox group.
     */
    public CCFolderObject inbox() {
        CCSession session = this.activeSession;
        if (session != null && session.inbox() != null)
            return session.inbox();

        return folderGroups.get(0);
    }

    /**
     * A lambda cannot assign a local, so the result travels through an AtomicBoolean; the result
     * is false when nothing is selected, because withActiveFolder then skips the block.
     */
    public boolean isActiveFolderIsInstanceOf(Class prototype) {
        AtomicBoolean retVal = new AtomicBoolean(false);

        this.withActiveFolder(activeFolder -> {
            retVal.set(prototype != null && activeFolder.getClass().isAssignableFrom(prototype));
        });

        return retVal.get();
    }

    public boolean isActiveFolderOutline() {
        AtomicBoolean retVal = new AtomicBoolean(false);

        this.withActiveFolder(activeFolder -> {
            retVal.set(activeFolder.isOutline());
        });

        return retVal.get();
    }

    public boolean isActiveMid(String mid) {
        return activeMids.contains(mid);
    }

    public boolean isAutoCleanerEnabled() {
        return isAutoCleanerEnabled;
    }

    /**
     * Delegates to the selection's encompassesOutline, so a folder counts as active when the
     * selected folder or group reports that it covers it; false with no selection.
     */
    public boolean isFolderActive(CCFolderObject folder) {
        return activeFolderObject() != null && activeFolderObject().encompassesOutline(folder);
    }

    public boolean isSearching() {
        return isSearching.get();
    }

    public boolean isSelectionModeOn() {
        return isSelectionModeOn;
    }

    public boolean isSessionActive(CCSession session) {
        return CCNullSafety.nullSafeEquals(activeSession, session);
    }

    public boolean isSharedInboxActive() {
        return activeSharedInboxRoute != null;
    }

    public boolean isThreadActive(CCThread thread) {
        return (CCNullSafety.nullSafeEquals(thread, this.activeThread));
    }

    public boolean isTrashOrSpamActive() {
        // 6 is trash, 5 is junk
        return activeFolderObject().type() == 6 || activeFolderObject().type() == 5;
    }

    public List<CCFolderGroup> iterableOutlines() {
        return folderGroups.values();
    }

    /**
     * Index 7 is the group inserted as Junk.
     */
    public CCFolderObject junk() {
        CCSession session = this.activeSession;
        if (session != null && session.junk() != null)
            return session.junk();
        return folderGroups.get(7);
    }

    public boolean makeSelectable() {
        return makeSelectable;
    }

    /**
     * Tries to make the folder its session's folder for the given role type and file it in that
     * role's unified group. A score of Integer.MAX_VALUE means no match; otherwise the lower score
     * wins. Example: if the session's inbox scores 5 and the new folder scores 2, the old one is
     * unregistered, the new one takes the role, and the old one is registered again so it falls to
     * another role or its account group. With equal scores the incumbent stays and false is
     * returned.
     */
    public boolean matchAndUpdateFolder(CCFolder folder, int type, boolean lazy) {
        // Inbox candidates are logged only for type 1 and for paths containing inbox.
        if (type == 1 && folder != null && (folder.path() != null) && folder.path().toLowerCase().contains("inbox")) {
            CCLog.d(TAG, "Type: " + type + ", Matching: " + "  " + folder + " with Inbox");
        }
        Integer score = folder.matchScoreForFolderType(type);
        if (type == 1 && folder.path() != null && (folder.path()).toLowerCase().contains("inbox")) {
            CCLog.d(TAG, "Type: " + type + ", Match Score: " + score + " for " + folder.path() + " with Inbox");
        }
        if (score != Integer.MAX_VALUE) {

            CCFolder currentFolder = folder.session().folderForType(type);

            // Unregistering first clears the old folder's role and removes it from every group and
            // from foldersHash, which lets registerUniqueFolder process it again instead of
            // returning early.
            if (currentFolder != null && currentFolder.matchScoreForFolderType(type) > score) {
                this.unregisterUniqueFolder(currentFolder, lazy);
                folder.session().setFolder(folder, type);

                // Re-registration runs non-lazily through the full matching; for this type the new
                // folder now holds the role with the lower score, so the old folder cannot win it
                // back.
                this.registerUniqueFolder(currentFolder);
                // Lazy registrations use addFolderLazy, the form used by registerUniqueFolders
                // before its single cleanupOutline and refresh pass.
                if (lazy == false) {
                    this.outlineObjectForType(type).addFolder(folder);
                }
                else {
                    this.outlineObjectForType(type).addFolderLazy(folder);
                }
                CCLog.d(TAG, "Type: " + type + ", Replacing:   " + currentFolder + " -> " + folder);
                return true;
            }
            else if (currentFolder == null) {
                folder.session().setFolder(folder, type);
                if (lazy == false) {
                    this.outlineObjectForType(type).addFolder(folder);
                }
                else {
                    this.outlineObjectForType(type).addFolderLazy(folder);
                }
                CCLog.d(TAG, "Type: " + type + ", Registered:  " + folder);
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the folder and mail list views only when the loaded folder is covered by the
     * current selection.
     */
    public void notifyFolderLoaded(CCFolderObject folder) {
        if (this.isFolderActive(folder)) {
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            CanaryCoreViewManager.kViews().refreshMailSelectionView();
        }
    }

    /**
     * Only for a folder flagged active: refreshes the views, and reruns local filtering while the
     * folder still needs filtering and has fewer than 100 filtered threads.
     */
    public void notifyFolderUpdated(CCFolder folder) {
        if (folder.isActive()) {
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            CanaryCoreViewManager.kViews().refreshMailSelectionView();

            if (folder.needsFilter && (folder.filteredThreads.size() < 100)) {
                folder.synchronizeLocally();
            }
        }
    }

    /**
     * The mail list refreshes for any thread; the header and body views refresh only when it is
     * the active thread.
     */
    public void notifyThreadUpdated(CCThread thread) {
        CanaryCoreViewManager.kViews().refreshMailSelectionView();

        if (this.isThreadActive(thread)) {
            CanaryCoreViewManager.kViews().refreshMailHeaderView();
            CanaryCoreViewManager.kViews().refreshMailDisplayView();
        }
    }

    /**
     * Index 4 is the group inserted as Outbox.
     */
    public CCFolderObject outbox() {
        CCSession session = this.activeSession;
        if (session != null && session.outbox() != null)
            return session.outbox();

        return folderGroups.get(4);

    }

    public CCFolderGroup outlineObjectForKey(String key) {
        return folderGroups.get(key);
    }

    /**
     * Maps a role type to its unified group by index: 1 to Inbox (0), 2 to Sent (5), 3 to Drafts
     * (3), 4 to index 2, the group inserted as Starred, 5 to Junk (7), 6 to Trash (8), 7 to
     * Archive (9). Any other type gives null, so callers such as matchAndUpdateFolder must pass
     * one of these seven.
     */
    public CCFolderGroup outlineObjectForType(int type) {
        switch (type) {
            case 1:
                return folderGroups.get(0);
            case 2:
                return folderGroups.get(5);
            case 3:
                return folderGroups.get(3);
            case 4:
                return folderGroups.get(2);
            case 5:
                return folderGroups.get(7);
            case 6:
                return folderGroups.get(8);
            case 7:
                return folderGroups.get(9);
            default:
                break;
        }

        return null;
    }

    /**
     * Case-sensitive lexicographic order of folder paths.
     */
    public Comparator<CCFolder> pathComparator() {
        return (obj1, obj2) -> {
            CCFolder folder1 = obj1;
            CCFolder folder2 = obj2;

            return folder1.path().compareTo(folder2.path());
        };
    }

    public void refreshActiveFolder() {
        this.withActiveFolder(activeFolder -> {
            activeFolder.refresh();
        });
    }

    /**
     * Flags every registered folder and every group so their focus predicates are rebuilt.
     */
    public void refreshFocusedFoldersIfNeeded() {
        foldersHash.enumerate(obj -> {
            ((CCFolder) obj).focusPredicateNeedsUpdate();
        });
        for (CCFolderGroup group : CCNullSafety.modifiableList(folderGroups.values())) {
            group.focusPredicateNeedsUpdate();
        }
    }

    public void registerUniqueFolder(CCFolder folder) {
        this.registerUniqueFolder(folder, false);
    }

    /**
     * Registers a folder once; null, already-registered and disabled folders return early. Role
     * types are tried in the order 1, 4, 3, 2, 5, 6, 7 and the first match stops the chain; an
     * unmatched folder goes to one of three local special groups or to its account's group. The
     * folder is then recorded in foldersHash, the persisted selection may be restored, and
     * non-lazy calls post a view refresh.
     */
    public void registerUniqueFolder(CCFolder folder, boolean lazy) {
        if (folder == null || foldersHash.containsObject(folder))
            return;

        if (folder.isDisabled())
            return;

        // Guarantees the system groups exist before any index-based lookup below.
        this.ensureOutlineFolders();

        boolean matched;
        synchronized (folder.session()) {
            // Checked again under the session lock, because another thread may have registered the
            // folder between the first check and acquiring the lock.
            if (foldersHash.containsObject(folder)) {
                return;
            }

            // Role folders show under unified groups with the account name; an unmatched folder
            // gets its localized name further down.
            folder.displayName = folder.session().sessionName();

            matched = this.matchAndUpdateFolder(folder, 1, lazy);

            // Select a folder if one is not currently selected.
            if (matched && this.isSessionActive(folder.session()) && (activeFolderObject() == null)) {
                this.setActiveFolderObject(folder);
                CanaryCoreUserDefaults.kDefaults().setObject(CanaryCorePreferencesManager.KEY_PREFS_ACTIVE_FOLDER, folder.uniqueKey());
            }

            // A match for type 1, 4, 3 or 2 starts local synchronisation; matches for 5, 6 and 7
            // below do not.
            if (matched) {
                folder.synchronizeLocally();
            }

            if (matched == false) {
                matched = this.matchAndUpdateFolder(folder, 4, lazy);
            }
            if (matched == false) {
                matched = this.matchAndUpdateFolder(folder, 3, lazy);
            }
            if (matched == false) {
                matched = this.matchAndUpdateFolder(folder, 2, lazy);
            }

            if (matched) {
                folder.synchronizeLocally();
            }

            if (matched == false) {
                matched = this.matchAndUpdateFolder(folder, 5, lazy);
            }
            if (matched == false) {
                matched = this.matchAndUpdateFolder(folder, 6, lazy);
            }
            if (matched == false) {
                matched = this.matchAndUpdateFolder(folder, 7, lazy);
            }
        }

        // Local special folders are recognised by both type code and exact path: -6 with
        // CanaryLocal/Snoozed goes to index 1, -5 with Local/Outbox to index 4, -7 with
        // Local/Scheduled to index 6, and each is also set on its session.
        synchronized (this) {
            if (!matched && folder.folderType() == -6 && folder.path().equals("CanaryLocal/Snoozed")) {
                if (lazy == false)
                    this.folderGroups.get(1).addFolder(folder);
                else
                    this.folderGroups.get(1).addFolderLazy(folder);

                folder.session().setSnoozed(folder);
            }
            else if (!matched && folder.folderType() == -5 && folder.path().equals("Local/Outbox")) {
                if (lazy == false)
                    this.folderGroups.get(4).addFolder(folder);
                else
                    this.folderGroups.get(4).addFolderLazy(folder);

                folder.session().setOutbox(folder);
            }
            else if (!matched && folder.folderType() == -7 && folder.path().equals("Local/Scheduled")) {
                if (lazy == false)
                    this.folderGroups.get(6).addFolder(folder);
                else
                    this.folderGroups.get(6).addFolderLazy(folder);

                folder.session().setScheduledRef(folder);
            }
            else {
                // Any other unmatched folder lands in a group keyed by the session username,
                // created on first use after the system groups.
                if (matched == false) {
                    CCSession session = folder.session();

                    CCLog.d(TAG, "Type: " + folder.folderType() + ", Registering: " + folder);

                    CCFolderGroup group = this.ensureOutlineObjectForKey(session.username());
                    folder.displayName = folder.localizedDisplayName();
                    if (lazy == false)
                        group.addFolder(folder);
                    else
                        group.addFolderLazy(folder);
                }
            }

            // Restore the previously selected folder, or fall back to the unified inbox.
            String previousSelection = (String) CanaryCoreUserDefaults.kDefaults().getObject(CanaryCorePreferencesManager.KEY_PREFS_ACTIVE_FOLDER);
            // A persisted key naming this folder selects it, and one naming a group selects that
            // group. Outside the background, setActiveFolderObject requests a server sync before
            // its same-selection check, so a matching group is asked to sync on each such
            // registration.
            if (previousSelection != null) {
                if (folder.uniqueKey().equals(previousSelection)) {
                    this.setActiveFolderObject(folder);
                } else {
                    for (CCFolderGroup aGroup : folderGroups.values()) {
                        if (aGroup.uniqueKey().equals(previousSelection)) {
                            this.setActiveFolderObject(aGroup);
                        }
                    }
                }
            } else {
                // With nothing persisted, the unified Inbox group is chosen only if neither a
                // folder nor a session is already active.
                if ((this.activeFolderObject() == null && this.activeSession == null)) {
                    this.setActiveFolderObject(this.folderGroups.get(0));
                }
            }

            // Recorded only after grouping, so an exception above leaves the folder out of
            // foldersHash and a later call does not return early for it.
            foldersHash.add(folder);
            singleSyncFolders.add(folder);
        }

        // Lazy calls skip the refresh; registerUniqueFolders posts one for the whole batch.
        if (lazy == false) {
            CCHandler.post(() -> {
                CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                CanaryCoreViewManager.kViews().refreshFolderSelectionViewState();
                CanaryCoreViewManager.kViews().refreshMailViewsForActiveFolder(folder);
            });
        }
    }

    /**
     * Registers each folder lazily, catching and printing exceptions per folder so one failure
     * does not stop the rest, then tidies every group once and posts a single refresh.
     */
    public void registerUniqueFolders(ArrayList<CCFolder> folders) {

        for (CCFolder aFolder : folders) {
            try {
                this.registerUniqueFolder(aFolder, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        for (CCFolderGroup aGroup : folderGroups.values()) {
            aGroup.cleanupOutline();
        }

        CCHandler.post(() -> {
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            CanaryCoreViewManager.kViews().refreshFolderSelectionViewState();

            for (CCFolder aFolder : folders) {
                CanaryCoreViewManager.kViews().refreshMailViewsForActiveFolder(aFolder);
            }
        });

    }

    /**
     * Clears the thread both here and directly on the view manager.
     */
    public void removeActiveThread() {
        this.setActiveThread(null);
        CanaryCoreViewManager.kViews().setActiveThread(null);
    }

    public void reorderOutlineFolders() {
        for (Object obj : this.folderGroups.values()) {
            if (obj instanceof CCFolderGroup) {
                CCFolderGroup group = (CCFolderGroup) obj;
                group.reorderChildren();
            }
        }
    }

    /**
     * Swaps the thread without recording a read event or posting a notification, unlike
     * setActiveThread.
     */
    public void replaceActiveThread(CCThread thread) {
        this.activeThread = thread;
        CanaryCoreViewManager.kViews().replaceActiveThread(thread);
    }

    /**
     * Server-syncs what needs to be current, and does nothing in the background. For each enabled
     * account that is online, needs no reconnect and has either no keychain item or an unexpired
     * OAuth token, it syncs the inbox, the archive on Gmail, and Sent while the outbox holds
     * messages. Watched folders, a quick sync of the selection and a shared inbox refresh follow.
     */
    public void resyncActiveFolder() {
        if (CanaryCoreUtilitiesManager.kUtils().isBackground()) {
            return;
        }

        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            if (session.isOnline() && session.needsReconnect == false && (session.keychainItem == null || session.oauth.isExpired() == false)) {
                if (session.inbox() != null) {
                    session.inbox().hasCompletedInitialSync();
                    session.inbox().synchronizeServer();

                }
                if (session.isGmail() && session.archive() != null) {
                    session.archive().synchronizeServer();
                }

                if (session.outbox() != null && session.outbox().numMessages() > 0) {
                    if (session.sent() != null) {
                        session.sent().synchronizeServer();
                    }
                }

            }

        }

        for (CCFolder aFolder : CanaryCoreAccountsManager.kAccounts().watchedFolders()) {
            aFolder.synchronizeServer();
        }

        if (activeFolderObject() != null) {
            activeFolderObject().synchronizeQuickly();
        }

        if (activeSharedInboxRoute != null) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationRefreshSharedInbox, null);
        }
    }

    /**
     * Index 6 is the group inserted as Send Later.
     */
    public CCFolderObject schedule() {
        CCSession session = this.activeSession;
        if (session != null && session.scheduled() != null)
            return session.scheduled();

        return folderGroups.get(6);
    }

    /**
     * Oldest received first with tid as tie-break, so equal times still give a total order; the
     * same logic as the ascending received-date comparator.
     */
    public Comparator sendLaterComparator() {
        return (obj1, obj2) -> {
            CCThread thread1 = (CCThread) obj1;
            CCThread thread2 = (CCThread) obj2;
            double s1 = thread1.receivedTime();
            double s2 = thread2.receivedTime();
            if (s1 > s2)
                return 1;
            else if (s1 < s2)
                return -1;

            return Long.compare(thread1.tid, thread2.tid);
        };
    }

    /**
     * Index 5 is the group inserted as Sent.
     */
    public CCFolderObject sent() {
        CCSession session = this.activeSession;
        if (session != null && session.sent() != null)
            return session.sent();

        return folderGroups.get(5);
    }

    public void setActiveContact(CCContact contact) {
        if (this.isSearching()) {
            this.searchContact = contact;
        } else {
            this.threadContact = contact;
        }
    }

    public void setActiveFolderObject(@Nullable CCFolderObject newFolder) {
        setActiveFolderObject(newFolder, true);
    }

    /**
     * Switches the selection. Outside the background a server sync is requested first. Under the
     * activeFolderObject lock the call returns early if the same object is already selected;
     * otherwise it updates the flags, purges the thread cache, moves the active mark from old to
     * new, clears any shared inbox route, sets the session (null for a unified group), persists
     * the key and picks the date sort. Refresh, idle, view updates and notifications run after the
     * lock.
     */
    public void setActiveFolderObject(@Nullable CCFolderObject newFolder, boolean showNoThreadSelected) {
        if (newFolder != null) {
            if (!CanaryCoreUtilitiesManager.kUtils().isBackground()) {
                newFolder.synchronizeServer();
            }
        }

        synchronized (this.activeFolderObject) {
            // Re-selecting the current folder does nothing further: no refresh, no thread
            // clearing, no notifications.
            if (this.activeFolderObject() != null && activeFolderObject().equals(newFolder)) {
                return;
            }

            this.canAutoMarkAsRead = true;

            if (newFolder != null) {
                newFolder.updateInitialCounts();

                this.activeFolderType = newFolder.type();

            } else {
                // -3 marks an empty selection in the public field.
                this.activeFolderType = -3;
            }

            if (newFolder != null && newFolder.equals(this.outbox())) {
                this.isOutboxActive = true;
            } else {
                this.isOutboxActive = false;
            }

            if (newFolder != null && newFolder.equals(this.schedule())) {
                this.isScheduleActive = true;
            } else {
                this.isScheduleActive = false;
            }

            // The thread cache is purged on every real switch.
            CanaryCoreThreadCache.kThreads().purgeCache();

            if (this.activeFolderObject.get() != null) {
                activeFolderObject.get().setIsActive(false);
            }

            this.activeFolderObject.set(newFolder);
            // Setting a folder always ends shared inbox mode; setActiveSharedInboxRoute relies on
            // this by clearing the folder before storing its route.
            this.activeSharedInboxRoute = null;

            if (newFolder != null) {
                activeFolderObject.get().setIsActive(true);

                // A unified group has no session, so the role accessors then resolve to the system
                // groups.
                if (newFolder.isOutline()) {
                    this.setActiveSession(null);
                } else if (newFolder != null && newFolder.isOutline() == false) {
                    this.setActiveSession(newFolder.session());
                }

                CanaryCoreUserDefaults.kDefaults().setObject(CanaryCorePreferencesManager.KEY_PREFS_ACTIVE_FOLDER, newFolder.uniqueKey());

                // Type 2 is Sent, which sorts by sent date; every other type sorts by received
                // date. setDateSortType rebuilds the comparator only when the value changes.
                if (newFolder.type() == 2) {
                    setDateSortType("SentDate");
                } else {
                    setDateSortType("ReceivedDate");
                }
            }
        }

        if (newFolder != null) {
            newFolder.refresh();
            newFolder.idleIfNeeded();
            this.notifyFolderLoaded(newFolder);
        }

        // Callers that want to keep the open thread pass false.
        if (showNoThreadSelected) {
            this.setActiveThread(null);
        }

        boolean isAnOutline = newFolder instanceof CCFolderGroup;

        // Switching folders always turns the bulk cleaner off.
        if (this.isAutoCleanerEnabled())
            this.setAutoIsCleanerEnabled(false);

        CanaryCoreViewManager.kViews().refreshFolderSelectionView();

        CanaryCoreViewManager.kViews().refreshMailSelectionView();
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.ActiveFolderUpdated, null);
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.FilterUpdated, null);
    }

    /**
     * Adds to the set rather than replacing it.
     */
    public void setActiveMids(ArrayList<String> mids) {
        activeMids.addAll(mids);
    }

    /**
     * Skips an equal session; when both old and new are null the equality check is not reached, so
     * the notification is posted again.
     */
    public void setActiveSession(CCSession session) {
        if (this.activeSession != null && this.activeSession.equals(session))
            return;

        this.activeSession = session;

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.activeSessionUpdated, session);
    }

    /**
     * Order matters: setActiveFolderObject(null) clears activeSharedInboxRoute, so the route is
     * stored after it. The parent inbox is marked refreshing, and on Windows with allAccounts a
     * shared-session notification follows.
     */
    public void setActiveSharedInboxRoute(CCSharedInboxRoute inboxRoute, boolean allAccounts) {
        this.setActiveFolderObject(null);
        inboxRoute.parentInbox().setIsRefreshing(true);
        this.activeSharedInboxRoute = inboxRoute;

        if (CanaryCorePreferencesManager.platformType == CCPlatformType.WINDOWS && allAccounts) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.kNotificationSharedSessionUpdated, null);
        }

    }

    /**
     * Posts the new id, including null, only when it differs from the current one.
     */
    public void setActiveTaskId(String value) {
        if (CCNullSafety.nullSafeEquals(this.activeTaskId, value) == false) {
            this.activeTaskId = value;
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.NotificationSearchTaskCancelled, value);
        }
    }

    /**
     * Non-positive ids are ignored, and an id missing from the thread cache leaves the selection
     * unchanged.
     */
    public void setActiveThread(long tid) {
        if (tid > 0) {
            CCThread thread = CanaryCoreThreadCache.kThreads().threadForTid(tid);
            if (thread != null)
                CanaryCoreActiveManager.kCore().setActiveThread(thread);
        }
    }

    /**
     * The view manager is updated and a read event is recorded for any non-null thread in every
     * case; activeThreadUpdated is posted only when CCNullSafety.nullOrEquals(thread, previous) is
     * false.
     */
    public void setActiveThread(CCThread thread) {
        boolean isDifferent = CCNullSafety.nullOrEquals(thread, this.activeThread);
        this.activeThread = thread;
        CanaryCoreViewManager.kViews().setActiveThread(thread);

        if (thread != null)
            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventReadEmail);

        if (isDifferent == false) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.activeThreadUpdated, thread);
        }
    }

    /**
     * Acts only when the thread differs by nullSafeEquals; unlike the single-argument form, a
     * repeat selection does not reach the view manager.
     */
    public void setActiveThread(CCThread thread, CCHeader header) {
        if (CCNullSafety.nullSafeEquals(this.activeThread, thread) == false) {
            this.activeThread = thread;
            CanaryCoreViewManager.kViews().setActiveThread(thread);
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.activeThreadUpdated, thread);

            if (thread != null)
                CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventReadEmail);
        }
    }

    /**
     * Same flow as setActiveThread(CCThread), but passes the header on to the view manager.
     */
    public void setActiveThreadForExpandedView(CCThread thread, Object header) {
        boolean isDifferent = CCNullSafety.nullOrEquals(thread, this.activeThread);
        this.activeThread = thread;
        CanaryCoreViewManager.kViews().setActiveThread(thread, header);

        if (thread != null)
            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventReadEmail);

        if (isDifferent == false) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.activeThreadUpdated, thread);
        }
    }

    /**
     * Clears the field only; views and listeners are not told.
     */
    public void setActiveThreadNullForMultiSelect() {
        this.activeThread = null;
    }

    public void setAutoIsCleanerEnabled(boolean value) {
        setIsAutoCleanerEnabled(value, true);
    }

    /**
     * Null and unchanged values are ignored; a change rebuilds activeComparator and refreshes the
     * views.
     */
    public void setDateSortType(String value) {
        if (!this.dateSortType.equals(value) && value != null) {
            this.dateSortType = value;
            updateComparator();
            CanaryCoreViewManager.kViews().refreshViewsIfNeeded();
        }
    }

    /**
     * The session is set before the folder so inbox() resolves for that session; with null,
     * inbox() resolves to the unified Inbox group at index 0.
     */
    public void setInboxForSessionActive(CCSession session) {
        if (session == null) {
            this.setActiveSession(null);
            this.setActiveFolderObject(this.inbox());
        } else {
            this.setActiveSession(session);
            this.setActiveFolderObject(session.inbox());
        }
    }

    /**
     * Turning the cleaner off records a usage event. The field is assigned before
     * setMakeSelectable, so when value is false setMakeSelectable sees the cleaner already off and
     * does not call back into here; AutoCleanerDidChange is posted only on an actual change.
     */
    public void setIsAutoCleanerEnabled(boolean value, boolean updateMakeSelectable) {
        if (isAutoCleanerEnabled == true && value == false) {
            CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventBulkCleaner);
        }

        boolean doesUpdate = (value != isAutoCleanerEnabled);
        isAutoCleanerEnabled = value;
        setMakeSelectable(value);

        if (doesUpdate) {
            CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.AutoCleanerDidChange, null);
        }
    }

    public void setIsAutoDeselectAllMailList() {
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.SelectAllMail, false);
    }

    public void setIsAutoDeselectAllSearch() {
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.SelectAllSeachMail, false);
    }

    public void setIsAutoSelectAllMailList() {
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.SelectAllMail, true);
    }

    public void setIsAutoSelectAllSearch() {
        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.SelectAllSeachMail, true);
    }

    public void setIsSearching(boolean isSearching) {
        synchronized (this.isSearching) {
            if (this.isSearching.get() != isSearching) {
                this.isSearching.set(isSearching);
                CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.MenuFocusDidChange, null);
                if (!isSearching) {
                    activeFolderLocalSync();
                }
            }
        }
    }

    /**
     * Turning selectability off while the cleaner is on also switches the cleaner off; the mail
     * list is refreshed in every case.
     */
    public void setMakeSelectable(boolean value) {

        this.makeSelectable = value;
        if (!value && isAutoCleanerEnabled) {
            this.setAutoIsCleanerEnabled(false);
        }

        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }

    public void setSearchContact(CCContact contact) {
        this.searchContact = contact;
    }

    public void setSelectionMode(boolean isOn) {
        isSelectionModeOn = isOn;
    }

    /**
     * The stored value becomes true only when the calendar feature is unlocked; the display
     * notification is still posted whenever the requested value differed, even if the stored one
     * stays false.
     */
    public void setShowCalendar(boolean value) {
        if (showCalendar == value)
            return;// do nothing

        boolean shouldUpdateCalendar = CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeCalendar);

        showCalendar = value && shouldUpdateCalendar;

        CanaryCoreNotificationService.kNotifications().postNotification(CanaryCoreNotificationService.CalendarDisplayUpdate, null);
    }

    /**
     * Rebuilds the comparator only on a change.
     */
    public void setSortIsAscending(boolean isAscending) {
        if (isAscending == isAsc)
            return;

        isAsc = isAscending;
        updateComparator();
    }

    public void setThreadContact(CCContact contact) {
        this.threadContact = contact;
    }

    /**
     * With a selection, defers to the folder's own overlay check; with none, shows the overlay
     * while the active session has no folders.
     */
    public boolean shouldShowDownloadingOverlay() {
        if (this.activeFolderObject() != null) {
            return ((CCFolder) this.activeFolderObject()).shouldDisplayDownloadingOverlay();
        } else if (this.activeSession != null && this.activeSession.numFolders() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Index 1 is the group inserted as Snoozed.
     */
    public CCFolderObject snoozed() {
        CCSession session = this.activeSession;
        if (session != null && session.snoozed() != null)
            return session.snoozed();

        return folderGroups.get(1);
    }

    /**
     * Index 2 is the group inserted as Starred.
     */
    public CCFolderObject starred() {
        CCSession session = this.activeSession;
        if (session != null && session.starred() != null)
            return session.starred();

        return folderGroups.get(2);
    }

    /**
     * Like activeThreadType, but read from the folder's own properties: trash and junk types
     * first, then snooze, search (6), archive type 7 (4), the outbox and send-later checks, else
     * 1. Example: a type 7 folder that is not a snooze or search folder gives 4.
     */
    public int threadTypeForFolder(CCFolder folder) {
        if ((folder.type() == 6 || folder.type() == 5)) {
            return 2;
        }
        else if (folder.isSnoozeFolder) {
            return 3;
        }
        else if (folder.isSearchFolder) {
            return 6;
        }
        else if (folder.type() == 7) {
            return 4;
        }
        else if (folder.isOutboxFolder()) {
            return 5;
        }
        else if (folder.isScheduleFolder()) {
            return 7;
        }
        else {
            return 1;
        }
    }

    /**
     * Index 8 is the group inserted as Trash.
     */
    public CCFolderObject trash() {
        CCSession session = this.activeSession;
        if (session != null && session.trash() != null)
            return session.trash();

        return folderGroups.get(8);
    }

    /**
     * The ten system groups only, without the account groups after them.
     */
    public List unifiedOutlines() {
        return folderGroups.values(0, SYSTEM_FOLDER_COUNT);
    }

    /**
     * With the unread-status preference on, sums per enabled account the local unread inbox count
     * once that account has synchronised locally and has an inbox, else the server's count; for
     * example 3 local plus 4 from the server gives 7. Otherwise it uses the unified Inbox group's
     * message count.
     */
    public int unreadInboxCount() {
        boolean status = CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_STATUS_UNREAD);
        if (status) {
            int countVal = 0;
            for (CCSession account : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
                if (account.hasSynchronizedLocally && account.inbox() != null) {
                    countVal += account.inbox().numUnreadEmails();
                } else {
                    countVal += account.serverUnreadEmails();
                }
            }

            return countVal;
        }
        return folderGroups.get(0).numMessages();
    }

    public void unregisterUniqueFolder(CCFolder folder) {
        this.unregisterUniqueFolder(folder, false);
    }

    /**
     * Reverses registration, and only for a registered folder: clears its session role when its
     * type code is positive, drops it from every tracking set and group, then removes empty
     * account groups.
     */
    public void unregisterUniqueFolder(CCFolder folder, boolean lazy) {
        if (foldersHash.containsObject(folder) == false)
            return;

        int type = folder.folderType();
        if (type > 0) {
            folder.session().setFolder(null, type);
        }

        CCLog.d(TAG, "Type: " + type + ", Unregister:  " + folder);

        foldersHash.remove(folder);
        singleSyncFolders.remove(folder);
        baseSyncFolders.remove(folder);

        synchronized (this) {
            for (Object obj : this.folderGroups.values()) {
                if (obj instanceof CCFolderGroup) {
                    CCFolderGroup group = (CCFolderGroup) obj;
                    if (lazy)
                        group.removeFolderLazy(folder);
                    else
                        group.removeFolder(folder);
                }
            }

            // Drop empty account groups that follow the system folder groups.
            if (this.folderGroups.size() > SYSTEM_FOLDER_COUNT) {
                // Walks backwards from the last index down to SYSTEM_FOLDER_COUNT so removals do
                // not shift groups not yet visited; with 13 groups it checks 12, 11 and 10 and
                // never touches the system groups.
                for (int i = this.folderGroups.size() - 1; i > SYSTEM_FOLDER_COUNT - 1; i--) {
                    CCFolderGroup group = this.folderGroups.get(i);
                    if (group.numFolders() == 0) {
                        this.folderGroups.remove(i);
                    }
                }
            }
        }


        // Lazy calls leave the refresh to unregisterUniqueFolders.
        if (lazy == false) {
            Executor.executeOnMainThread(() -> {
                CanaryCoreViewManager.kViews().refreshFolderSelectionView();
                CanaryCoreViewManager.kViews().refreshMailViewsForActiveFolder(folder);
            });
        }
    }

    /**
     * Batch removal: each folder lazily, then one cleanupOutline pass and one main-thread refresh.
     */
    public void unregisterUniqueFolders(ArrayList<CCFolder> folders) {
        for (CCFolder aFolder : folders) {
            this.unregisterUniqueFolder(aFolder, true);
        }

        for (CCFolderGroup aGroup : folderGroups.values()) {
            aGroup.cleanupOutline();
        }

        Executor.executeOnMainThread(() -> {
            CanaryCoreViewManager.kViews().refreshFolderSelectionView();
            CanaryCoreViewManager.kViews().refreshFolderSelectionViewState();

            for (CCFolder aFolder : folders) {
                CanaryCoreViewManager.kViews().refreshMailViewsForActiveFolder(aFolder);
            }
        });
    }

    /**
     * Rebuilds the static activeComparator from sortType, dateSortType and isAsc; each descending
     * variant swaps the arguments of its base comparator. Any other sortType leaves the previous
     * comparator in place.
     */
    public void updateComparator() {
        if (sortType.equals("Date") && dateSortType.equals("ReceivedDate")) {
            // Oldest received first with tid breaking ties: receivedTime 100 against 200 returns
            // -1. The descending form swaps the arguments, so 200 sorts first.
            Comparator recvDateComparator = (thr1, thr2) -> {
                CCThread obj1 = (CCThread) thr1;
                CCThread obj2 = (CCThread) thr2;

                double s1 = obj1.receivedTime();
                double s2 = obj2.receivedTime();

                if (s1 > s2)
                    return 1;
                else if (s1 < s2)
                    return -1;

                return Long.compare(obj1.tid, obj2.tid);
            };
            if (isAsc) {
                activeComparator = recvDateComparator;
            } else {
                activeComparator = (obj1, obj2) -> recvDateComparator.compare(obj2, obj1);
            }
        } else if (sortType.equals("Date") && dateSortType.equals("SentDate")) {
            // Compares sentTime with Double.compare and has no tid tie-break.
            Comparator sentDateComparator = (obj1, obj2) -> {
                CCThread thread1 = (CCThread) obj1;
                CCThread thread2 = (CCThread) obj2;

                double v1 = thread1.sentTime();
                double v2 = thread2.sentTime();
                return Double.compare(v2, v1);
            };
            if (isAsc) {
                activeComparator = sentDateComparator;
            } else {
                activeComparator = (obj1, obj2) -> sentDateComparator.compare(obj2, obj1);
            }
        } else if (sortType.equals("Subject")) {
            Comparator subjectComparator = (obj1, obj2) -> {
                CCThread thread1 = (CCThread) obj1;
                CCThread thread2 = (CCThread) obj2;

                return thread1.subject().compareToIgnoreCase(thread2.subject());
            };

            if (isAsc) {
                activeComparator = subjectComparator;
            } else {
                activeComparator = (obj1, obj2) -> subjectComparator.compare(obj2, obj1);
            }
        } else if (sortType.equals("Sender")) {
            Comparator senderComparator = (obj1, obj2) -> {
                CCThread thread1 = (CCThread) obj1;
                CCThread thread2 = (CCThread) obj2;

                return thread1.sender().getAddress().compareToIgnoreCase(thread2.sender().getAddress());
            };

            if (isAsc) {
                activeComparator = senderComparator;
            } else {
                activeComparator = (obj1, obj2) -> senderComparator.compare(obj2, obj1);
            }
        }
    }

    /**
     * Runs the block only when something is selected, holding the same lock as
     * setActiveFolderObject so the selection cannot change during the block.
     */
    public void withActiveFolder(ActiveFolderBlock block) {
        synchronized (this.activeFolderObject) {
            CCFolderObject activeFolder = this.activeFolderObject();

            if (activeFolder != null) {
                block.call(activeFolder);
            }
        }
    }

    /**
     * Same, but runs the fallback under the lock when nothing is selected.
     */
    public void withActiveFolder(ActiveFolderBlock block, ActiveFolderFallbackBlock fallback) {
        synchronized (this.activeFolderObject) {
            CCFolderObject activeFolder = this.activeFolderObject();

            if (activeFolder != null) {
                block.call(activeFolder);
            } else {
                fallback.call();
            }
        }
    }

}
