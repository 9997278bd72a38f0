/*
 * Merges the threads of several CCFolder objects, possibly from different sessions, into one
 * sorted list and arranges those folders into a tree by path. Folders join through addFolder or
 * addFolderLazy, and cleanupOutline decides which of them are roots (outlineFolders) and which
 * hang under a parent. A CCLimiter funnels update requests into generateHeaders, which rebuilds
 * allHeaders from every root folder on one shared serial queue. It then publishes sorted,
 * sortedTids and focused together under the object's own lock and bumps modseq. The monitor on
 * outlineFolders guards the folder lists, while the monitor on this guards the published arrays,
 * the predicates and modseq. Active, Gmail and focus predicates are ANDed into compoundPredicate,
 * which filters threads as they are organized.
 */
package objects;

import async.ParallelExecutor;
import async.SerialExecutor;

import classes.CCAtomicCounter;
import classes.CCContactSearchResult;
import classes.CCFolderFilter;
import classes.CCLimiter;
import classes.UniqueSortedArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreContactManager;
import managers.CanaryCoreUserDefaults;
import managers.blocks.ThreadOrganizerCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;
import managers.views.CanaryCoreViewManager;

import resource.DrawableNames;
import resource.LocalStrings;

import shared.CCHandler;
import shared.CCLocalizationManager;
import shared.CCLog;

/**
 * Plays the role of a single folder for callers and registers itself as delegate of each member
 * folder, so members call back through folderDidFinishSync and folderWillBeMovingMessageThread
 * when their contents change.
 */
public class CCFolderGroup extends CCFolderObject implements CCFolderDelegate {

    //folder key
    public static final String FPREF_KEY_FAVORITE = "fave";

    private Lock mutLock;
    /**
     * When non-zero, type() returns this value instead of asking the member folders; it is set
     * only by the three-argument constructor.
     */
    private int explicitFolderType;
    /**
     * Calls to update() on this limiter end up in generateHeaders, and generateHeadersHelper
     * reports back with setFinishedUpdate once a rebuild completes.
     */
    private CCLimiter limiter;
    /**
     * folders holds every member, nested or not, while outlineFolders holds only members whose
     * parent path is not itself a member; both are guarded by the outlineFolders monitor.
     */
    private ArrayList<CCFolder> folders;
    private ArrayList<CCFolder> outlineFolders;

    /**
     * modseqCache maps modseqKeyForFolder keys to the folder modseq seen at the last rebuild, and
     * needsGenerateForFolder compares against it; modseqs maps thread tid to thread modseq from
     * the last rebuild.
     */
    private ConcurrentHashMap modseqCache;
    private ConcurrentHashMap modseqs;

    /**
     * Working set that is only rebuilt on the sorting queue; sorted is the copy published to
     * readers and sortedTids mirrors its tids so containsThread can check membership without a
     * scan.
     */
    private UniqueSortedArray allHeaders;
    private ArrayList <CCThread> sorted;
    private Set                  sortedTids;

    /**
     * sorted filtered again by compoundPredicate; activeArray returns it instead of sorted while a
     * focus predicate is set.
     */
    private ArrayList <CCThread> focused;

    /**
     * appliedPredicate is the compound predicate that was in force at the end of the last rebuild,
     * so a rebuild can tell when the filter changed and post an extra view refresh.
     */
    private Predicate appliedPredicate;
    private Predicate compoundPredicate;

    /**
     * Callbacks waiting for the next finished rebuild; generateHeadersHelper runs and empties
     * them. isGenerating and needsGenerate fold overlapping rebuild requests into at most one
     * follow-up run.
     */
    private Set          completionBlocks;
    private boolean isGenerating;
    private boolean needsGenerate;

    //============================== Constructors / Inits ===============================\\

    public CCFolderGroup(String inDisplayName) {
        super();
        this.displayName = inDisplayName;
        this.displayImage = DrawableNames.folder_fill;
        this.initialize();
    }

    public CCFolderGroup(String inDisplayName, DrawableNames inDisplayImage) {
        super();
        this.displayName = inDisplayName;
        // A null image falls back to the default folder image rather than being stored.
        this.displayImage = Objects.requireNonNullElse(inDisplayImage, DrawableNames.folder_fill);
        this.initialize();
    }

    public CCFolderGroup(String inDisplayName, DrawableNames inDisplayImage, int type) {
        super();

        // With a null image, the display name, image and explicit type all stay unset, so type()
        // falls back to the member folders; initialize still runs in both cases.
        if (inDisplayImage != null) {
            this.displayName = inDisplayName;
            this.displayImage = inDisplayImage;
            this.explicitFolderType = type;
        }

        this.initialize();
    }

    /**
     * One serial executor shared by every group, created on first use; the static synchronized
     * accessor keeps two threads from creating two queues, so all allHeaders rebuilds run one at a
     * time.
     */
    static SerialExecutor sortingQueue;
    public static synchronized SerialExecutor globalSortingQueue() {
        if (CCFolderGroup.sortingQueue == null) {
            CCFolderGroup.sortingQueue = new SerialExecutor("canary.folder.group");
        }
        return CCFolderGroup.sortingQueue;
    }

    private void initialize() {
        //instance fields
        this.folders = new ArrayList<>();
        this.outlineFolders = new ArrayList<>();

        // The limiter holds only a weak reference, so its stored callback does not keep this group
        // reachable.
        WeakReference<CCFolderGroup> weakThis = new WeakReference<>(this);
        this.limiter = new CCLimiter(
                () -> weakThis.get().generateHeaders(),
                0.5
        );
        this.modseqCache = new ConcurrentHashMap<>();
        this.modseqs = new ConcurrentHashMap<>();
        this.mutLock = new ReentrantLock();
        this.sorted = new ArrayList<>();
        this.sortedTids = new HashSet<>();
        this.focused = new ArrayList<>();

        this.allHeaders = new UniqueSortedArray();
        this.completionBlocks = ConcurrentHashMap.newKeySet();

        // Only a comparator that is already set is applied here; updateComparator picks the
        // comparator again before each rebuild.
        if (CanaryCoreActiveManager.activeComparator != null) {
            this.allHeaders.setComparator(CanaryCoreActiveManager.activeComparator);
        }

        // Requests the first rebuild right away, so a new group fills its headers without waiting
        // for a sync callback.
        this.limiter.update();

        this.ensureFavorited();
    }

    //============================== Public Methods ===============================\\


    public ArrayList activeArray() {

        // Either array can be null after cleanupHeaders; callers shown here read it while holding
        // this lock and handle null themselves.
        if (hasFocusPredicate) {
            return focused;
        }
        return sorted;
    }

    /**
     * Adds a member and rebuilds the outline at once. The contains check keeps duplicates out of
     * folders, but registerDelegate runs even for a folder that is already a member.
     */
    public void addFolder(CCFolder inFolder) {

        synchronized (this.outlineFolders) {

            if (!this.folders.contains(inFolder)) {
                this.folders.add(inFolder);

                // Members take on the group's image so they show with the same icon as the group.
                inFolder.displayImage = this.displayImage();
            }

            //register for folder delegate callbacks
            inFolder.registerDelegate(this);
        }

        // Must run after the folder is in folders; a folder that is not in outlineFolders or under
        // a root takes no part in rebuilds.
        this.cleanupOutline();

        // An active group activates the new member at once; otherwise only type 3 folders get
        // their initial counts.
        if (isActive()) {
            inFolder.setIsActive(true);
            inFolder.updateInitialCounts();
        } else if (inFolder.type() == 3) {
            inFolder.updateInitialCounts();
        }
    }

    /**
     * Same as addFolder but without cleanupOutline, so the folder is not in outlineFolders and not
     * read by generateHeadersHelper until cleanupOutline runs; this suits adding many folders and
     * rebuilding the tree once.
     */
    public void addFolderLazy(CCFolder inFolder) {

        synchronized (this.outlineFolders) {

            if (!this.folders.contains(inFolder)) {
                this.folders.add(inFolder);

                inFolder.displayImage = this.displayImage();
            }

            //register for folder delegate callbacks
            inFolder.registerDelegate(this);
        }

        if (isActive()) {
            inFolder.setIsActive(true);
            inFolder.updateInitialCounts();
        } else if (inFolder.type() == 3) {
            inFolder.updateInitialCounts();
        }
    }

    /**
     * Walks a copy so that removing from inSorted during the loop is allowed; every thread whose
     * tid is missing from cur is dropped.
     */
    public void cleanTids(Set cur, UniqueSortedArray inSorted) {

        ArrayList <CCThread> map = inSorted.mutableCopy();

        for (CCThread hdr : map) {
            if (!cur.contains(hdr.tid)) {
                inSorted.remove(hdr);
            }
        }
    }

    /**
     * Called when the group goes inactive: the published arrays become null, so headers() and
     * sortedHeaders() return empty lists until the next rebuild.
     */
    @Override
    public void cleanupHeaders() {

        synchronized (this) {
            this.modseqs = null;
            this.modseqCache.clear();

            this.sorted = null;
            this.sortedTids = null;
            this.focused = null;

            //clear allHeaders on the sorting queue
            globalSortingQueue().executeAsync(() -> {
                allHeaders.clear();
            });
        }
    }

    /**
     * Rebuilds the tree from scratch. Sorting by path puts a parent before its children, because a
     * path sorts before any longer path it prefixes. With delimiter "/", "Work" is recorded in
     * seen first; "Work/Clients" then splits to [Work, Clients], drops the last part, finds
     * "user,Work" and becomes a child of Work.
     */
    public void cleanupOutline() {
        synchronized (this.outlineFolders) {

            //unset the children folders
            for (CCFolder fr : this.folders) {
                // Old child links are cleared first; otherwise a folder moved or removed since the
                // last build would stay attached to its old parent.
                fr.removeAllChildFolders();
            }
            this.outlineFolders.clear();

            ConcurrentHashMap seen = new ConcurrentHashMap();

            this.folders.sort(this.pathComparator());
            for (CCFolder fr : this.folders) {

                // Falls back to "/" when the session gives no delimiter.
                String del;
                if ((fr.session() != null) && (fr.session().mainDelimiter() != null)) {
                    del = fr.session().mainDelimiter();
                } else {
                    del = "/";
                }

                // Pattern.quote makes the delimiter literal, so a delimiter such as "." is not
                // read as a regex wildcard.
                ArrayList <String> parts = new ArrayList<>(Arrays.asList(fr.path().split(Pattern.quote(del))));
                if (parts.size() > 1) {

                    parts.remove(parts.size() - 1);
                    String potentialKey = String.join(del, parts);

                    // A nested path whose session or username is missing is neither made a root
                    // nor attached to a parent.
                    if ((fr.session() != null) && (fr.session().username() != null)) {

                        CCFolder aParent = (CCFolder) seen.get(fr.session().username() + "," + potentialKey);
                        if (aParent != null) {
                            aParent.registerChildFolder(fr);
                        } else {
                            this.outlineFolders.add(fr);
                        }
                    }
                } else {
                    this.outlineFolders.add(fr);
                }

                // Parents are looked up by username plus path, so equal paths from two accounts
                // never nest under each other.
                if ((fr.session() != null) && (fr.path() != null)) {
                    String searchKey = fr.session().username() + "," + fr.path();
                    seen.put(searchKey, fr);
                }
            }
        }

        // Runs after the outline lock is released; reorderChildren takes it again to sort roots
        // and their children.
        this.reorderChildren();
    }

    @Override
    public boolean containsThread(CCThread inThread) {
        synchronized (this) {

            // Answers from sortedTids, the tid set of the last published rebuild, not from the
            // live allHeaders.
            boolean exists = this.sortedTids.contains(inThread.tid);
            if (exists) {
                CCLog.d("\t[MOVE][SUBOP][Folder]", "Contains: " + inThread.toString() + this.toString());
            } else {
                CCLog.d("\t[MOVE][SUBOP][Folder]", "Does not contain: " + inThread.toString() + this.toString());
            }

            return exists;
        }
    }

    public DrawableNames displayImage() {

        if (this.displayImage != null) {
            return this.displayImage;
        }

        return null;
    }

    /**
     * True when the argument is one of the root folders or equal to this group itself; folders
     * nested under a root do not match.
     */
    @Override
    public boolean encompassesOutline(CCFolderObject inOutline) {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {

                if (CCNullSafety.nullSafeEquals(fr, inOutline)) {
                    return true;
                }
            }
            return this.equals(inOutline);
        }
    }

    public void ensureFavorited() {

        // Only types 1 and 2 get a favourite preference key created up front; other groups read
        // the key only when asked.
        if (this.type() != 1 && this.type() != 2) {
            return;
        }

        // The literal "fave" equals FPREF_KEY_FAVORITE, so this key matches the one read by
        // favorited and written by setFavorited.
        CanaryCorePreferencesManager.kPreferences().ensureBoolKey(this.folderKeyForPref("fave"));
    }

    @Override
    public boolean equals(Object inOther) {
        // Equality goes by class and uniqueKey, which is class name plus display name, so two
        // groups with the same name are equal; hashCode uses the same key.
        if ((inOther == null) || (this.getClass() != inOther.getClass())) {
            return false;
        }

        CCFolderGroup aOther = (CCFolderGroup) inOther;
        return this.uniqueKey().equals(aOther.uniqueKey());
    }

    @Override
    public void evaluateFilterForThread(CCThread inThread) {

    }

    public boolean favorited() {
        return CanaryCorePreferencesManager.kPreferences().boolForKey(this.folderKeyForPref("fave"));
    }

    @Override
    public void focusPredicateNeedsUpdate() {

        // Does nothing while no focus predicate is set. Otherwise it rebuilds the compound
        // predicate, which also starts a rebuild, and refreshes the view at once.
        synchronized (this) {

            if (this.hasFocusPredicate) {
                this.refreshCompoundPredicate();
                CanaryCoreViewManager.kViews().refreshMailSelectionView();
            }
        }
    }

    /**
     * Orders folders by ascending zIndexScaled and breaks ties by path, so a folder with z 0 comes
     * before one with z 2 whatever their paths, and two folders with z 0 sort alphabetically.
     */
    public Comparator folderComparator() {

        return (o1, o2) -> {

            CCFolder f1 = (CCFolder) o1;
            CCFolder f2 = (CCFolder) o2;

            if (f1.zIndexScaled() < f2.zIndexScaled()) {
                return -1;
            }
            else if (f1.zIndexScaled() > f2.zIndexScaled()) {
                return 1;
            }

            return f1.path().compareTo(f2.path());
        };
    }

    @Override
    public void folderDidFinishSync(CCFolder inFolder) {
        // Only an active group, a folder done with its first sync, a type 2 folder or a folder
        // with negative type leads on to the modseq check; other callbacks are dropped.
        if(
                this.isActive() ||
                        inFolder.hasCompletedInitialSync() ||
                        inFolder.type() == 2 ||
                        inFolder.type() < 0
        ) {
            // The modseq check runs on the sorting queue, so it reads modseqCache in order with
            // any rebuild; it schedules a rebuild only when the folder's modseq differs from the
            // one recorded at the last rebuild.
            CCFolderGroup.globalSortingQueue().executeAsync(() -> {

                if (this.needsGenerateForFolder(inFolder)) {
                    this.updateIfActive();
                }
            });
        }
    }

    /**
     * Builds keys such as "CCFolderGroup|Inbox_fave", so preferences follow the group's display
     * name.
     */
    public String folderKeyForPref(String inKey) {
        return this.uniqueKey() + "_" + inKey;
    }

    @Override
    public void folderWillBeMovingMessageThread(CCThread inMsg) {

        // executeSync blocks the caller until the thread is gone from every published collection,
        // so the view sees it vanish before the move finishes.
        CCFolderGroup.globalSortingQueue().executeSync(() -> {

            //message is moving to another folder, make it seem like it is instantly gone within this folder by refreshing key caches
            synchronized (this) {

                // Null-tolerant helpers are used because these collections are null after
                // cleanupHeaders.
                CCNullSafety.removeList(this.sorted, inMsg);
                CCNullSafety.removeSet(this.sortedTids, inMsg.tid);
                CCNullSafety.removeList(this.focused, inMsg);
                CCNullSafety.removeMap(this.modseqs, inMsg.tid);

                // Raising modseq tells readers that the published list changed without a full
                // rebuild.
                this.modseq++;
            }

            return true;
        });
    }

    /**
     * Only one rebuild runs at a time. A request made while one is running sets needsGenerate, and
     * the finally block in generateHeadersHelper starts exactly one more, so five requests during
     * a run lead to one follow-up rather than five.
     */
    public void generateHeaders() {

        synchronized (this) {

            if (this.isGenerating) {
                this.needsGenerate = true;
                return;
            }

            this.isGenerating = true;
        }

        CCLog.d("[GENERATE]", "Starting generate: " + this.toString());
        globalSortingQueue().executeAsync(() -> {
            this.generateHeadersHelper();
            CCLog.d("[GENERATE]", "Finished generate: " + this.toString());
        });
    }

    public void generateHeadersHelper() {
        try {
            CCLog.d("[FOLDERS]", "[" + this.displayName + "] Generating");
            // The comparator is chosen before refilling, since the group's type may change as
            // members change.
            this.updateComparator();

            Set mods = null;
            ConcurrentHashMap newModCache = null;

            mods = new HashSet();
            newModCache = new ConcurrentHashMap();

            // Each rebuild starts from empty and reads every root folder again rather than
            // applying deltas.
            this.allHeaders.removeAllObjects();
            for (CCFolder fr : this.outlineFoldersCopy()) {
                // Each folder's modseq is stored before its threads are read, so
                // needsGenerateForFolder later compares against the state this rebuild used.
                CCNullSafety.putMap(this.modseqCache, this.modseqKeyForFolder(fr), fr.modseq());
                this.organizeThreads(fr.allHeaders(), this.allHeaders, mods, newModCache);
            }

            // Drops any entry whose tid was not recorded in this pass, along with its modseq
            // entry; it walks a copy because it removes from allHeaders.
            for (CCThread hdr : (ArrayList<CCThread>) this.allHeaders.mutableCopy()) {
                if (!mods.contains(hdr.tid)) {
                    newModCache.remove(hdr.tid);
                    this.allHeaders.remove(hdr);
                }
            }

            //swapping out arrays and incrementing modseq
            synchronized (this) {
                this.modseqs = newModCache;

                this.sorted = this.allHeaders.mutableCopy();
                this.sortedTids = new HashSet();
                for (CCThread thread : this.sorted) {
                    this.sortedTids.add(thread.tid);
                }

                //recalculating focused
                this.focused = (this.compoundPredicate != null) ? (ArrayList) this.sorted.stream()
                        .filter(this.compoundPredicate)
                        .collect(Collectors.toCollection(ArrayList::new)) : new ArrayList<>();

                // When the filter changed since the last rebuild, another modseq bump and view
                // refresh are posted to the handler thread.
                if (!CCNullSafety.nullOrEquals(this.compoundPredicate, this.appliedPredicate)) {
                    this.appliedPredicate = this.compoundPredicate;

                    WeakReference<CCFolderGroup> weakThis = new WeakReference<>(this);
                    CCHandler.post(() -> {
                        weakThis.get().modseq++;
                        CanaryCoreViewManager.kViews().refreshMailSelectionView();
                    });
                }

                this.modseq++;
            }
            CanaryCoreViewManager.kViews().refreshMailSelectionView();

            // Must follow publishing, so the limiter knows this update is done before any new one
            // starts.
            this.limiter.setFinishedUpdate();

            // Blocks are copied and then cleared before being called, so a block registered during
            // these calls waits for the next rebuild instead of running now.
            Set completionBlocks = new HashSet(this.completionBlocks);
            this.completionBlocks.clear();

            for(Object object: completionBlocks) {
                ThreadOrganizerCompletionBlock completionBlock = (ThreadOrganizerCompletionBlock) object;
                completionBlock.call();
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        finally {
            // Runs even after an exception, so isGenerating is always reset; a pending request
            // then starts a new async rebuild on the same queue.
            synchronized (this) {
                this.isGenerating = false;
                if(this.needsGenerate) {
                    this.needsGenerate = false;
                    this.generateHeaders();
                }
            }
        }
    }

    /**
     * Like generateHeaders but blocks until the rebuild ends, so callers can read headers right
     * after it returns; when a rebuild is already running it only flags a follow-up and returns at
     * once.
     */
    public void generateHeadersNow() {

        synchronized (this) {

            if (this.isGenerating) {
                this.needsGenerate = true;
                return;
            }

            this.isGenerating = true;
        }

        CCLog.d("[GENERATE]", "Starting generate: " + this.toString());
        globalSortingQueue().executeSync(() -> {
            this.generateHeadersHelper();
            CCLog.d("[GENERATE]", "Finished generate: " + this.toString());
            return null;
        });
    }

    /**
     * True as soon as any root folder has finished its first sync.
     */
    public boolean hasCompletedInitialSync() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                if (fr.hasCompletedInitialSync()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasFinishedLocalSync() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                if(fr.mHasFinishedLocalSync) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return this.uniqueKey().hashCode();
    }

    /**
     * Returns the focused or sorted list through CCNullSafety, or an empty list when it is null
     * after cleanupHeaders.
     */
    @Override
    public ArrayList headers() {

        synchronized (this) {

            ArrayList ret = this.activeArray();
            return (ret != null) ? CCNullSafety.modifiableList(ret) : CCNullSafety.newList(new Object[0]);
        }
    }

    @Override
    public void idleIfNeeded() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                fr.idleIfNeeded();
            }
        }
    }

    @Override
    public int indexForHeader(CCThread inHdr) {

        synchronized (this) {
            // Gives -1 when the thread is not in the list currently shown.
            return this.activeArray().indexOf(inHdr);
        }
    }

    @Override
    public boolean isActive() {

        // Locking on the isActive object pairs this read with the check-and-set in setIsActive.
        synchronized (this.isActive) {
            return this.isActive.get();
        }
    }

    public boolean isOutboxFolder() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                if(fr.isOutboxFolder()) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public boolean isOutline() {return true;}

    public boolean isRegisteredForServerSync() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                if (fr.isRegisteredForServerSync) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isRegisteredForStatusSync() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                if(fr.isRegisteredForStatusSync.get()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isScheduleFolder () {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                if(fr.isScheduleFolder()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isSearchFolder() { return false; }

    public boolean isSnoozeFolder() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr: this.outlineFolders) {

                if(fr.isSnoozeFolder) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isSyncing() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                if(fr.isSyncing()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reports the value of the first root folder only, or the localized Waiting string when there
     * are no roots.
     */
    public String lastUpdated() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                return fr.lastUpdated();
            }
        }

        return CCLocalizationManager.STR(LocalStrings.Waiting);
    }

    @Override
    public int level() {
        return 0;
    }

    @Override
    public String localizedDisplayName() {

        // Known names are matched ignoring case and replaced by localized strings; any other name
        // is returned as is.
        if (this.displayName.equalsIgnoreCase("Inbox")) {
            return CCLocalizationManager.STR(LocalStrings.Inbox);
        } else if (this.displayName.equalsIgnoreCase("Sent")) {
            return CCLocalizationManager.STR(LocalStrings.Sent);
        } else if (this.displayName.equalsIgnoreCase("Snoozed")) {
            return CCLocalizationManager.STR(LocalStrings.Snoozed);
        } else if (this.displayName.equalsIgnoreCase("Starred")) {
            return CCLocalizationManager.STR(LocalStrings.Starred);
        } else if (this.displayName.equalsIgnoreCase("Drafts")) {
            return CCLocalizationManager.STR(LocalStrings.Drafts);
        } else if (this.displayName.equalsIgnoreCase("Junk")) {
            return CCLocalizationManager.STR(LocalStrings.Junk);
        } else if (this.displayName.equalsIgnoreCase("Outbox")) {
            return CCLocalizationManager.STR(LocalStrings.Outbox);
        } else if (this.displayName.equalsIgnoreCase("Trash")) {
            return CCLocalizationManager.STR(LocalStrings.Trash);
        } else if (this.displayName.equalsIgnoreCase("Archive")) {
            return CCLocalizationManager.STR(LocalStrings.Archive);
        } else if (this.displayName.equalsIgnoreCase("Send Later")) {
            return CCLocalizationManager.STR(LocalStrings.Send_Later);
        } else {
            return this.displayName;
        }
    }

    @Override
    public CCThread messageAtIndex(int inInd) {

        synchronized (this) {
            // ArrayList.get throws IndexOutOfBoundsException for an index outside the shown list.
            return (CCThread) this.activeArray().get(inInd);
        }
    }

    /**
     * Sums the counters of root folders only, so folders nested under a root add nothing.
     */
    public int messagesDownloaded() {

        synchronized (this.outlineFolders) {

            int numDownloaded = 0;
            for(CCFolder fr: this.outlineFolders) {
                numDownloaded += fr.messagesDownloaded;
            }
            return numDownloaded;
        }
    }

    public int messagesToDownload() {

        synchronized (this.outlineFolders) {

            int numDownloaded = 0;
            for(CCFolder fr: this.outlineFolders) {
                numDownloaded += fr.messagesToDownload;
            }
            return numDownloaded;
        }
    }

    @Override
    public int modseq() {

        synchronized (this) {
            return this.modseq;
        }
    }

    /**
     * Gives keys such as "alice_INBOX" for username alice and path INBOX, or null when session or
     * path is missing.
     */
    public String modseqKeyForFolder(CCFolder inFolder) {
        if ((inFolder.session() != null) && (inFolder.path() != null)) {
            return inFolder.session().username() + "_" + inFolder.path();
        } else {
            return null;
        }
    }

    public boolean needsGenerateForFolder(CCFolder inFolder) {

        // Missing entries read as 0: a folder cached at 5 that now reports 7 needs a rebuild,
        // while a never-cached folder still at 0 does not.
        int cached = CCNullSafety.getMap(this.modseqCache, this.modseqKeyForFolder(inFolder), 0);
        return inFolder.modseq() != cached;
    }

    public int numFolders() {

        synchronized (this.outlineFolders) {
            // Counts every member, nested or not, unlike the methods that loop only over the
            // roots.
            return this.folders.size();
        }
    }

    @Override
    public int numMessages() {

        synchronized (this) {

            if (this.activeArray() == null) {
                return 0;
            }

            return this.activeArray().size();
        }
    }

    public int numUnreadEmails() {

        synchronized (this.outlineFolders) {

            int numUnreadEmails = 0;
            for(CCFolder fr: this.outlineFolders) {
                numUnreadEmails += fr.numUnreadEmails();
            }

            return numUnreadEmails;
        }
    }

    /**
     * Every thread's tid and modseq are recorded even when the filter rejects it, so the prune
     * loop keeps its cache entry; only passing threads enter inArray, and rejected tids are
     * dropped from readThreadsUsingFilter.
     */
    public void organizeThreads(ArrayList <CCThread> inSorted, UniqueSortedArray inArray, Set mods, ConcurrentHashMap inModseqCache) {

        for (CCThread thread : inSorted) {

            long newmod = thread.modseq();
            mods.add(thread.tid);
            inModseqCache.put(thread.tid, newmod);
            if((this.compoundPredicate == null) || this.compoundPredicate.test(thread)) {
                inArray.put(thread);
            } else {
                CanaryCoreActiveManager.kCore().readThreadsUsingFilter.remove(thread.tid);
            }
        }
    }

    /**
     * On the sorting queue, asks each root folder to organize itself and counts the pending
     * replies. When all have replied, the block waits for a rebuild if any folder's modseq moved,
     * and runs at once otherwise. It also runs at once when there are no roots or the group is
     * gone.
     */
    public void organizeThreadsWithCompletionBlock(ThreadOrganizerCompletionBlock completionBlock) {

        WeakReference <CCFolderGroup> weakThis = new WeakReference<>(this);
        Runnable getFolderModseqs = () -> {

            CCFolderGroup strongThis = weakThis.get();

            if (strongThis != null) {

                strongThis.reorderChildren();
                AtomicBoolean didUpdateSignal = new AtomicBoolean(false);

                CCAtomicCounter finishSignal = new CCAtomicCounter(() -> {

                    if (didUpdateSignal.get()) {
                        strongThis.registerRefreshCompletionBlock(completionBlock);
                        strongThis.limiter.update();
                    } else {
                        completionBlock.call();
                    }
                });

                ArrayList <CCFolder> folders = strongThis.outlineFoldersCopy();
                if (folders.isEmpty()) {
                    completionBlock.call();
                } else {
                    folders.forEach(folder -> {

                        // The counter is raised before the folder starts its work, so a finished
                        // folder cannot bring the count to zero while others are still pending.
                        finishSignal.incrementCounter();

                        folder.organizeThreadsWithCompletionBlock(() -> {

                            if (strongThis.needsGenerateForFolder(folder)) {
                                didUpdateSignal.set(true);
                            }

                            finishSignal.decrementCounter();
                        });
                    });
                }
            } else {
                completionBlock.call();
            }
        };

        globalSortingQueue().executeAsync(getFolderModseqs);
    }

    /**
     * Returns a shallow clone taken under the lock, so callers can loop over it and call into
     * folders without holding the outline monitor.
     */
    public ArrayList<CCFolder> outlineFoldersCopy() {
        synchronized (this.outlineFolders) {
            return (ArrayList<CCFolder>) this.outlineFolders.clone();
        }
    }

    public Comparator <CCFolder> pathComparator() {
        return (f1, f2) -> f1.path().compareTo(f2.path());
    }

    /**
     * Gathers each root's contacts and lets the contact manager tidy the merged list.
     */
    @Override
    public ArrayList recentContacts(int inLimit) {

        ArrayList contacts = new ArrayList();
        for (CCFolder fr : this.outlineFoldersCopy()) {
            contacts.addAll(fr.recentContacts(inLimit));
        }

        return CanaryCoreContactManager.kContacts().cleanupContacts(contacts, true);
    }

    @Override
    public ArrayList recentContacts(int inLimit, String inSearch) {

        // A limit of 0 gives null, not an empty list; the overloads below also give null for
        // negative limits.
        if(inLimit == 0) {
            return null;
        }

        ArrayList contacts = new ArrayList();
        for (CCFolder fr : this.outlineFoldersCopy()) {
            contacts.addAll(fr.recentContacts(inLimit, inSearch));
        }

        return CanaryCoreContactManager.kContacts().cleanupContacts(contacts, true);
    }

    @Override
    public ArrayList recentContacts(int inLimit, String inSearch, int filters) {

        if(inLimit <= 0) {
            return null;
        }

        ArrayList contacts = new ArrayList();
        for (CCFolder fr : this.outlineFoldersCopy()) {
            contacts.addAll(fr.recentContacts(inLimit, inSearch, filters));
        }

        return CanaryCoreContactManager.kContacts().cleanupContacts(contacts, true);
    }

    @Override
    public ArrayList recentContacts(int inLimit, String inSearch, boolean emailOnly) {

        if(inLimit <= 0) {
            return null;
        }

        ArrayList contacts = new ArrayList();
        for (CCFolder fr : this.outlineFoldersCopy()) {
            contacts.addAll(fr.recentContacts(inLimit, inSearch, emailOnly));
        }

        return CanaryCoreContactManager.kContacts().cleanupContacts(contacts, true);
    }

    /**
     * Union of each root's tracking ids; each root is asked for up to inCount, so the result can
     * hold more than inCount.
     */
    @Override
    public Set recentTrackingMids(int inCount) {

        Set mids = new HashSet();
        for(CCFolder fr: this.outlineFoldersCopy()) {
            mids.addAll(fr.recentTrackingMids(inCount));
        }
        return mids;
    }

    @Override
    public void refresh() {

        // Runs on the shared parallel queue, not the sorting queue. Every root is refreshed; once
        // update is true the || skips the modseq check, but refresh() still runs for each folder.
        ParallelExecutor.globalQueue().executeAsync(() -> {

            this.reorderChildren();
            boolean update = false;

            for (CCFolder fr : this.outlineFoldersCopy()) {
                fr.refresh();
                update = update || this.needsGenerateForFolder(fr);
            }

            if (update) {
                this.updateIfActive();
            }
        });
    }

    /**
     * ANDs the active list, the Gmail predicate and the focus predicate onto an always-true base,
     * so with none set every thread passes. It has no lock of its own; the setters shown call it
     * while holding this lock. It raises modseq and starts a rebuild.
     */
    public void refreshCompoundPredicate() {

        ArrayList <Predicate> preds = new ArrayList<>();
        if (this.activePredicate != null) {
            preds.addAll(this.activePredicate);
        }

        if (this.gmailPredicate != null) {
            preds.add(this.gmailPredicate);
        }

        if (this.focusPredicate != null) {
            preds.add(this.focusPredicate);
        }

        Predicate compound = (Predicate<CCThread>) thread -> true;
        if (preds.size() > 0) {

            for (Predicate pred : preds) {
                compound = compound.and(pred);
            }
        }

        this.compoundPredicate = compound;
        this.modseq += 1;

        this.generateHeaders();
    }

    @Override
    public void registerRefreshCompletionBlock(ThreadOrganizerCompletionBlock inCompletionBlock) {

        // Blocks are run and removed by the next finished generateHeadersHelper.
        if(this.completionBlocks != null) {
            this.completionBlocks.add(inCompletionBlock);
        }
    }

    /**
     * A regeneration is requested only if the folder really was a member. Its modseqCache entry is
     * removed first, so the modseq check compares against 0 and normally finds a change, which
     * rebuilds without its threads.
     */
    public void removeFolder(CCFolder inFolder) {

        boolean update = false;

        synchronized (this.outlineFolders) {

            int index = this.folders.indexOf(inFolder);
            if (index >= 0) {
                update = true;
                this.folders.remove(index);
            }

            inFolder.unregisterDelegate(this);

            CCNullSafety.removeMap(this.modseqCache, this.modseqKeyForFolder(inFolder));
        }

        this.cleanupOutline();

        if (update) {
            this.folderDidFinishSync(inFolder);
        }
    }

    /**
     * Same as removeFolder but keeps the outline as it is; the folder stays in outlineFolders
     * until cleanupOutline runs.
     */
    public void removeFolderLazy(CCFolder inFolder) {

        boolean update = false;

        synchronized (this.outlineFolders) {

            int index = this.folders.indexOf(inFolder);
            if (index >= 0) {
                update = true;
                this.folders.remove(index);
            }

            inFolder.unregisterDelegate(this);

            CCNullSafety.removeMap(this.modseqCache, this.modseqKeyForFolder(inFolder));
        }

        if (update) {
            this.folderDidFinishSync(inFolder);
        }
    }

    /**
     * Sorts each root's children and then the roots with folderComparator, so order follows
     * z-index and then path.
     */
    public void reorderChildren() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                fr.sortChildFolders();
            }

            this.outlineFolders.sort(this.folderComparator());
        }
    }

    /**
     * Pairs old and new threads by index, so newHeaders must be at least as long as threads. Only
     * threads still in allHeaders are swapped, on the sorting queue.
     */
    public void replaceThreadHeaders(ArrayList <CCThread> threads, ArrayList <CCThread> newHeaders) {

        CCFolderGroup.globalSortingQueue().executeAsync(() -> {

            boolean updated = false;

            for (int ii = 0; ii < threads.size(); ii++) {

                CCThread hdr = threads.get(ii);
                CCThread update = newHeaders.get(ii);

                if (this.allHeaders.containsObject(hdr)) {

                    this.allHeaders.remove(hdr);
                    this.allHeaders.put(update);

                    updated = true;
                }
            }

            if (updated) {
                // Asks for a full rebuild and also publishes the swapped threads at once, so
                // readers see them before that rebuild runs.
                this.updateIfActive();

                //recalculating sorted
                synchronized (this) {

                    this.sorted = this.allHeaders.mutableCopy();
                    this.sortedTids = new HashSet();
                    for (CCThread thread : this.sorted) {
                        this.sortedTids.add(thread.tid);
                    }

                    //recalculating focused
                    this.focused = (this.compoundPredicate != null) ? (ArrayList) this.sorted.stream()
                            .filter(this.compoundPredicate)
                            .collect(Collectors.toCollection(ArrayList::new)) : new ArrayList<>();

                    this.modseq += 1;
                }
            }
        });
    }

    @Override
    public void revalidateThread(CCThread inThread, ThreadOrganizerCompletionBlock completionBlock) {

        synchronized (this.outlineFolders) {

            // completionBlock runs when the counter returns to zero after every root has
            // revalidated the thread.
            CCAtomicCounter counter = new CCAtomicCounter(completionBlock);

            for (CCFolder fr : this.outlineFolders) {

                counter.incrementCounter();

                fr.revalidateThread(inThread, () -> {
                    counter.decrementCounter();
                });
            }
        }
    }

    /**
     * Reports the first root's session, or null when there are no roots.
     */
    @Override
    public CCSession session() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                return fr.session();
            }
        }

        return null;
    }

    @Override
    public void setActivePredicate(List<Predicate> pred) {

        synchronized (this) {
            // Changes only when the list differs; hasPredicate is updated in either case.
            if (!CCNullSafety.nullSafeEquals(this.activePredicate, pred)) {
                this.activePredicate = pred;
                CCFolderFilter.removeReadThreadsFromFilter();
                this.updateIfActive();
                this.refreshCompoundPredicate();
            }

            this.hasPredicate = pred != null && !pred.isEmpty();
        }
    }

    public void setFavorited(boolean inFavorited) {

        CanaryCorePreferencesManager.kPreferences().setBool(this.folderKeyForPref("fave"), inFavorited);
    }
    @Override
    public void setFocusPredicate(Predicate pred) {

        synchronized (this) {

            // Set before the change check so activeArray switches between focused and sorted even
            // when the predicate is unchanged.
            this.hasFocusPredicate = pred != null;

            if (!CCNullSafety.nullSafeEquals(this.focusPredicate, pred)) {
                this.focusPredicate = pred;
                this.refreshCompoundPredicate();
            }
        }
    }

    @Override
    public void setGmailPredicate(Predicate pred) {

        synchronized (this) {

            // A new Gmail predicate schedules an update and rebuilds the compound filter;
            // hasGmailPredicate is updated in either case.
            if (!CCNullSafety.nullSafeEquals(this.gmailPredicate, pred)) {
                this.gmailPredicate = pred;
                this.updateIfActive();
                this.refreshCompoundPredicate();
            }

            this.hasGmailPredicate = pred != null;
        }
    }

    @Override
    public void setIsActive(boolean inIsActive) {

        synchronized (this.isActive) {

            // Setting the same state again is ignored, so members are not told again and headers
            // are not cleared again.
            if (this.isActive.get() == inIsActive) {
                return;
            }

            this.isActive.set(inIsActive);
        }

        synchronized (this.outlineFolders) {
            for (CCFolder fr : this.outlineFoldersCopy()) {
                fr.setIsActive(inIsActive);
            }
        }

        // Activation posts a rebuild request to the handler thread; deactivation drops the
        // published arrays.
        if (inIsActive) {

            WeakReference<CCFolderGroup> weakThis = new WeakReference<>(this);
            CCHandler.post(() -> weakThis.get().updateIfActive());
        } else {
            this.cleanupHeaders();
        }
    }

    public void setModseq(int modseq) {
        synchronized (this) {
            this.modseq = modseq;
        }
    }

    public void setShowInSlack(boolean inShowInSlack) {

        CanaryCoreUserDefaults.kDefaults().setBool(this.folderKeyForPref("showInSlack"), inShowInSlack);
    }

    public void setZIndex(int inZIndex) {

        CanaryCorePreferencesManager.kPreferences().setInteger(
                this.folderKeyForPref(CCFolder.FPREF_KEY_ZINDEX),
                inZIndex
        );
    }

    @Override
    public boolean shouldDisplayDownloadingOverlay() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                if (fr.shouldDisplayDownloadingOverlay()) {
                    return false;
                }
            }

            if (this.outlineFolders.size() == 0) {
                return false;
            }

            return true;
        }
    }

    public boolean showInSlack() {

        // With no stored value, types 1, 2, 6 and 7 default to shown; otherwise the stored boolean
        // is used.
        if ((CanaryCoreUserDefaults.kDefaults().getObject(this.folderKeyForPref("showInSlack")) == null) &&
                this.showInSlackByDefault()) {
            return true;
        } else {
            return CanaryCoreUserDefaults.kDefaults().getBool(this.folderKeyForPref("showInSlack"));
        }
    }

    public boolean showInSlackByDefault() {
        return(
                (this.type() == 1) ||
                        (this.type() == 2) ||
                        (this.type() == 7) ||
                        (this.type() == 6));
    }

    /**
     * Estimates size by Java-serializing the list currently shown and counting the bytes. Any
     * IOException, including NotSerializableException for a thread that cannot be serialized,
     * gives -1.
     */
    public long sizeInMemory () {

        synchronized (this) {

            ByteArrayOutputStream fos = null;
            int thingSize = 0;
            try(final ByteArrayOutputStream fos2 = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(fos2)) {

                fos = fos2;
                oos.writeObject(this.activeArray());
                thingSize = fos.toByteArray().length;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            return (long) thingSize;
        }
    }

    /**
     * Always returns the unfiltered sorted list, even while a focus predicate is set.
     */
    @Override
    public ArrayList sortedHeaders() {

        synchronized (this) {

            return (this.sorted != null)
                    ? CCNullSafety.modifiableList(this.sorted)
                    : CCNullSafety.newList(new Object[0]);
        }
    }

    /**
     * Union of the folder sets each root reports.
     */
    @Override
    public Set syncFolders() {

        synchronized (this.outlineFolders) {

            Set newlyRegisteredFolders = new HashSet();

            for (CCFolder fr : this.outlineFolders) {
                newlyRegisteredFolders.addAll(fr.syncFolders());
            }

            return newlyRegisteredFolders;
        }
    }

    @Override
    public void synchronize() {

        // Like the other synchronize variants below, forwards only to root folders, not to folders
        // nested under them.
        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                fr.synchronize();
            }
        }
    }

    @Override
    public void synchronizeFully() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                fr.synchronizeFully();
            }
        }
    }

    @Override
    public void synchronizeLocally() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                fr.synchronizeLocally();
            }
        }
    }

    @Override
    public void synchronizeOnIdle() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                fr.synchronizeOnIdle();
            }
        }
    }

    @Override
    public void synchronizeQuickly() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                fr.synchronizeQuickly();
            }
        }
    }

    @Override
    public void synchronizeServer() {

        synchronized (this.outlineFolders) {

            for (CCFolder fr : this.outlineFolders) {
                fr.synchronizeServer();
            }
        }
    }

    @Override
    public String toString() {
        return "Unified Outline: " + this.displayName;
    }

    @Override
    public int type() {

        // An explicit type wins; otherwise the first root decides, and with no roots only a group
        // named exactly "Inbox" counts as type 1.
        if (this.explicitFolderType != 0) {
            return this.explicitFolderType;
        } else {
            synchronized (this.outlineFolders) {

                for (CCFolder fr : this.outlineFolders) {
                    return fr.type();
                }

                return this.displayName.equals("Inbox") ? 1 : 0;
            }
        }
    }

    @Override
    public String uniqueKey() {
        // Includes the class name so a group and a plain folder with the same display name get
        // different keys.
        return this.getClass().getSimpleName() + "|" + this.displayName;
    }

    public void updateComparator() {

        // Type 2 groups sort by sent date; all others use the app's active comparator.
        if (this.type() == 2) {
            this.allHeaders.setComparator(CanaryCoreActiveManager.kCore().sentDateComparator);
        } else {
            this.allHeaders.setComparator(CanaryCoreActiveManager.activeComparator);
        }
    }

    public void updateIfActive() {

        // An inactive group ignores update requests; setIsActive schedules one when it turns
        // active.
        if (this.isActive()) {
            this.limiter.update();
        }
    }

    @Override
    public void updateInitialCounts() {

        synchronized (this.outlineFolders) {
            for (CCFolder folder : this.outlineFolders) {
                folder.updateInitialCounts();
            }
        }
    }

    @Override
    public void updatedOrderedContacts(CCContactSearchResult inResult, String inFilter) {

        for(CCFolder fr: this.outlineFoldersCopy()) {
            fr.updatedOrderedContacts(inResult, inFilter);
        }
    }

    /**
     * Read from preferences under this group's key; folderComparator orders groups by it.
     */
    public int zIndex() {
        return CanaryCorePreferencesManager.kPreferences().intForKey(this.folderKeyForPref(CCFolder.FPREF_KEY_ZINDEX));
    }

    public int zIndexScaled()
    {
        return this.zIndex();
    }

}
