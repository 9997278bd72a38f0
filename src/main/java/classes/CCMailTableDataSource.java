/*
 * Holds the rows of a mail thread list, either as one flat header list or as sections addressed by
 * index paths, and turns row positions and selections into thread lists for mail actions. Lookups
 * resolve indices or index paths to CCThread objects, group them by account session, and hand them
 * to the move manager, the folder synchronization manager or the key cache for moves, label
 * changes, copies and flag updates, after which view refreshes are requested. The ignoreSections
 * flag chooses which of the two layouts the navigation and bulk methods use. setDisplayedSection
 * must install the sections, and recount threads, before any section or path query works. The
 * selected and visible thread lists come from the external selection source; off the main thread a
 * cached visible list is served and refreshed asynchronously.
 */
package classes;

import async.Executor;

import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.blocks.CCEnumerateSectionBlock;
import classes.blocks.EnumeratePathBlock;

import com.sun.mail.imap.protocol.BASE64MailboxEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Flags;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreActiveManager;
import managers.CanaryCoreUtilitiesManager;
import managers.mailcorefolderoperations.CCFolderSynchronizationManager;
import managers.offline.CanaryCoreMoveManager;
import managers.offline.blocks.CCIMAPMoveCompletionOperation;
import managers.preferences.CanaryCorePreferencesManager;
import managers.server.CanaryCorePinnedThreadsManager;
import managers.views.CanaryCoreViewManager;

import objects.CCFolder;
import objects.CCFolderGroup;
import objects.CCFolderObject;
import objects.CCKey;
import objects.CCNullSafety;
import objects.CCSession;
import objects.CCThread;

import shared.CCHandler;
import shared.CCLog;

public class CCMailTableDataSource {
    /**
     * Copied from the folder's isOutline() whenever setDisplayedFolder receives a CCFolderObject.
     */
    public boolean isOutline;
    /**
     * Flat row list used when ignoreSections is set; it can mix CCThread rows with CCSection rows,
     * so index lookups must type-check what they get back.
     */
    public List<Object> displayedHeaders;
    /**
     * Stays unchanged when setDisplayedFolder is given something that is not a CCFolderObject.
     */
    public CCFolderObject displayedFolder;
    public int displayedModseq;
    /**
     * Sum of the item counts of every displayed section, recomputed only by setDisplayedSection.
     */
    public int numDisplayedThreads;
    public CCMailTableSelectionSource selectionSource;
    /**
     * Compared against folder type codes; 7 is the code actionNameForType labels "Archived".
     */
    public int displayedFolderType;
    public int displayedThreadType;
    /**
     * Holds row positions in displayedHeaders, not threads, so the entries become stale once the
     * header list changes; clearIgnoreThread empties it.
     */
    public ArrayList<Long> threadToIgnore;
    /**
     * When true, navigation and bulk removal use flat displayedHeaders indices; when false they
     * use section index paths.
     */
    public boolean ignoreSections;
    public ConcurrentHashMap indexPathMap;
    public ArrayList<CCSection> displayedSections;
    /**
     * Written only on the main thread inside synchronized (this) and read off the main thread
     * under the same lock.
     */
    public ArrayList cachedVisibleThreads;
    public ArrayList cachedIndexPaths;

    /**
     * Returns true for every index, including negative or out-of-range ones.
     */
    public boolean isIndexValid(long index) {
        return true;
    }
    
    public int numThreads() {
        return numDisplayedThreads;
    }
    
    /**
     * Throws IndexOutOfBoundsException for a section outside 0..numSections()-1, unlike
     * itemForIndexPath, which bounds-checks first.
     */
    public int numItemsForSection(int section) {
        return displayedSections.get(section).items.size();
    }
    
    public int numSections() {
        return displayedSections.size();
    }
    
    public String titleForSection(int section) {
        return displayedSections.get(section).title;
    }

    public Object itemForIndex(long index) {
        return CCNullSafety.getList(displayedHeaders, (int)index);
    }

    /**
     * Returns null both for rows that are not threads, such as section rows in the flat list, and
     * for whatever null itemForIndex returns.
     */
    public CCThread threadForIndex(long index) {
        Object item = itemForIndex(index);
        if (item instanceof CCThread) {
            return (CCThread)item;
        }
        return null;
    }

    /**
     * Both coordinates are range-checked, so a stale or out-of-range path yields null instead of
     * an exception.
     */
    public Object itemForIndexPath(IndexPath path) {
        if (path.section < 0 || path.section >= displayedSections.size()) {
            return null;
        }
        CCSection section = displayedSections.get(path.section);
        
        if (path.row < 0 || path.row >= section.items.size()) {
            return null;
        }
        
        return section.items.get(path.row);
    }

    public CCThread threadForIndexPath(IndexPath path) {
        Object item = itemForIndexPath(path);
        if (item instanceof CCThread) {
            return (CCThread)item;
        }
        return null;
    }

    /**
     * Scans the sections in order and returns the first one whose items contain the thread,
     * matched by equals(). IndexPath takes the row first and the section second, as in
     * lastIndexPath.
     */
    IndexPath indexPathForThread(CCThread thread) {
        if (thread == null) {
            return null;
        }
        int i = 0;
        for (CCSection section : displayedSections) {
            int index = section.items.indexOf(thread);
            if (index != -1) {
                return new IndexPath(index, i);
            }
            i++;
        }
        return null;
    }

    /**
     * Threads not found in any section are left out, so the result can be shorter than the input
     * and keeps the input order.
     */
    ArrayList<IndexPath> indexPathsForThreads(ArrayList<CCThread> threads) {
        ArrayList<IndexPath> indexPaths = new ArrayList<>();
        
        for (CCThread thread : threads) {
            IndexPath indexPath = indexPathForThread(thread);
            if (indexPath != null) {
                indexPaths.add(indexPath);
            }
        }
        return indexPaths;
    }

    /**
     * Paths that are out of range or point at non-thread items are skipped without error.
     */
    ArrayList<CCThread> threadsForIndexPaths(ArrayList<IndexPath> indexPaths) {
        ArrayList<CCThread> threads = new ArrayList<>();
        
        for (IndexPath indexPath : indexPaths) {
            CCThread thread = threadForIndexPath(indexPath);
            if (thread != null) {
                threads.add(thread);
            }
        }
        return threads;
    }
    
    /**
     * Searches the flat header list only, so it returns -1 for a thread shown only through
     * sections.
     */
    public int indexForThread(CCThread thread) {
        return displayedHeaders.indexOf(thread);
    }
    
    /**
     * Rebuilds the full path list on each call to allPaths. A path not in the list gives indexOf
     * -1, so this returns the very first path; the last path has no successor and get throws
     * IndexOutOfBoundsException.
     */
    public IndexPath indexPathAfterPath(IndexPath path) {
        return allPaths().get(allPaths().indexOf(path) + 1);
    }
    
    /**
     * For the first path, or a path not in the list, the computed position is negative and get
     * throws IndexOutOfBoundsException.
     */
    public IndexPath indexPathBeforePath(IndexPath path) {
        return allPaths().get(allPaths().indexOf(path) - 1);
    }
    
    /**
     * Each index in the set is looked up in the flat header list; indices that land on non-thread
     * rows are dropped.
     */
    public ArrayList<CCThread> threadsForIndices(CCUidSet indices) {
        ArrayList<CCThread> threads = new ArrayList<>();
        indices.enumerateIndexes((uid) -> {
            CCThread thread = threadForIndex(uid);
            if (thread != null) {
                threads.add(thread);
            }
        });
        return threads;
    }
    
    /**
     * Threads absent from displayedHeaders (index -1) are not added, so the set may be smaller
     * than the thread list.
     */
    public CCUidSet indicesForThreads(ArrayList<CCThread> threads) {
        CCUidSet set = CCUidSet.newSet();
        for (CCThread thread : threads) {
            long index = indexForThread(thread);
            if (index != -1) {
                set.addIndex(index);
            }
        }
        return set;
    }
    
    /**
     * Null threads and threads with a null session are skipped. Sets are used per session, so a
     * thread listed twice is counted once.
     */
    public ConcurrentHashMap<String, Set<CCThread>> mapThreadsToSessions(ArrayList<CCThread> threads) {
        ConcurrentHashMap<String, Set<CCThread>> map = new ConcurrentHashMap<>();
        for (CCThread thread : threads) {
            if (thread == null) continue;
            String session = thread.session;
            if (session != null) {
                Set<CCThread> sessionSet = map.get(session);
                if (sessionSet == null) {
                    sessionSet = new HashSet<>();
                    map.put(session, sessionSet);
                }
                sessionSet.add(thread);
            }
        }
        return map;
    }
    
    /**
     * Each index must resolve to a thread, since thread.session is read without a null check.
     * Values are index sets, not threads, keyed by session username.
     */
    public ConcurrentHashMap mapIndicesToSessions(CCUidSet indices) {
        ConcurrentHashMap<String, CCUidSet> map = new ConcurrentHashMap<>();
        indices.enumerateIndexes((uid) -> {
            CCThread thread = threadForIndex(uid);
            String session = thread.session;
            if (session != null) {
                CCUidSet set = map.get(session);
                if (set == null) {
                    set = CCUidSet.newSet();
                    map.put(session, set);                            
                }
                set.addIndex(uid);
            }
        });
        return map;
    }
    
    /**
     * Unlike mapThreadsToSessions, values are lists, so a thread reached through two paths appears
     * twice; each path must resolve to a thread.
     */
    public ConcurrentHashMap mapIndexPathsToSessions(ArrayList<IndexPath> indexPaths) {
        ConcurrentHashMap<String, ArrayList<CCThread>> map = new ConcurrentHashMap<>();
        for (IndexPath path : indexPaths) {
            CCThread thread = threadForIndexPath(path);
            String session = thread.session;
            if (session != null) {
                ArrayList<CCThread> threads = map.get(session);
                if (threads == null) {
                    threads = new ArrayList<>();
                    map.put(session, threads);
                }
                threads.add(thread);
            }
        }
        return map;
    }
        
    public ArrayList<CCThread> selectedThreads() {
        return selectionSource.selectedThreadsForDataSource(this);
    }
    
    /**
     * On the main thread the selection source is asked directly and the cache is left as is.
     * Elsewhere the caller gets the last cached list, or an empty one before the first refresh, so
     * the result can lag one call behind.
     */
    public ArrayList<CCThread> visibleThreads() {
        if (CCHandler.isOnMainThread()) {
            return selectionSource.visibleThreadsForDataSource(this);
        }
        // Off the main thread, hand out the cached list and refresh the cache on the main thread.
        ArrayList threads;
        synchronized (this) {
            if (cachedVisibleThreads != null) {
                threads = CCNullSafety.modifiableList(cachedVisibleThreads);
            }
            else {
                threads = CCNullSafety.newList(new CCThread[0]);
            }
        }
        // The refresh runs later on the main thread and takes the same lock, so it cannot
        // interleave with the read above or with the synchronized allPaths and enumerateSections.
        Executor.executeOnMainThread(() -> {
            synchronized (this) {
                cachedVisibleThreads = selectionSource.visibleThreadsForDataSource(this);
            }
        });
        if (threads != null) {
            return threads;
        }
        return new ArrayList<>();
    }
    
    public void archiveThreads(ArrayList<CCThread> threads) {
        // 7 is the type code that actionNameForType reports as "Archived".
        moveThreads(threads, 7);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
    
    public void junkThreads(ArrayList<CCThread> threads) {
        // 5 is the type code that actionNameForType reports as "Moved to Junk".
        moveThreads(threads, 5);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
    
    public void trashThreads(ArrayList<CCThread> threads) {
        // Type 6 is the trash code ("Trashed" in actionNameForType); threads already in the trash
        // folder go through removeSelectedThreads instead of being moved to trash again.
        if (displayedFolder != null && displayedFolder.type() == 6) {
            removeSelectedThreads(threads, 6, null);
        }
        else {
            moveThreads(threads, 6);
        }
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
    
    public void toggleUnreadForThreads(ArrayList<CCThread> threads) {
        // If every thread has SEEN (an empty list also counts as every), SEEN is removed and the
        // threads become unread; otherwise SEEN is added to all of them. With two threads, one
        // read and one unread, both end up read.
        if (doThreadsHaveFlag(threads, new Flags(Flags.Flag.SEEN))) removeFlag(new Flags(Flags.Flag.SEEN), threads);
        else addFlag(new Flags(Flags.Flag.SEEN), threads);
    }
    
    public void toggleStarredForThreads(ArrayList<CCThread> threads) {
        // Same all-or-nothing rule as the unread toggle: starring is removed only when every
        // thread already carries FLAGGED.
        if (doThreadsHaveFlag(threads, new Flags(Flags.Flag.FLAGGED))) removeFlag(new Flags(Flags.Flag.FLAGGED), threads);
        else addFlag(new Flags(Flags.Flag.FLAGGED), threads);
    }
    
    public void togglePinnedForThreads(ArrayList<CCThread> threads) {
        // Unpins only when all threads are pinned; a mixed selection is pinned as a whole. An
        // empty list counts as all pinned and goes to unpinThreads.
        if (selectionStatePinnedForThreads(threads)) CanaryCorePinnedThreadsManager.kPinned().unpinThreads(threads);
        else CanaryCorePinnedThreadsManager.kPinned().pinThreads(threads);
        
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
      
    public void moveThreads(ArrayList<CCThread> threads, CCFolder destFolder) {
        // Type 0 is the generic "Moved" code, so the destination comes from destFolder alone.
        moveThreads(threads, 0, destFolder);
    }
    
    public void moveThreads(ArrayList<CCThread> threads, int type) {
        // With no destination folder, the move manager picks the target by type code.
        moveThreads(threads, type, null);
    }
    
    /**
     * Each session's threads are moved separately. mapThreadsToSessions is called again inside the
     * loop, so the grouping is rebuilt for every session.
     */
    public void moveThreads(ArrayList<CCThread> threads, int type, CCFolder destFolder) {
        // Splits threads into discrete sets based on the account session they originate from.
        Set<String> sessions = mapThreadsToSessions(threads).keySet();
        for (String session : sessions) {
            CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
            ArrayList<CCThread> accountThreads = new ArrayList<>((Collection)mapThreadsToSessions(threads).get(session));
            // The label path is taken only for a Gmail account, a type-0 destination folder and a
            // destination owned by the same account; any other case falls through to a plain move.
            if (account != null && account.isGmail() && destFolder != null && destFolder.type() == 0 && account.username().equals(destFolder.session().username())) {
                // Check whether the label name is unchanged by IMAP mailbox encoding.
                if (BASE64MailboxEncoder.encode(account.labelFromPath(destFolder.path())).equals(account.labelFromPath(destFolder.path()))) {
                    // Set the label on the threads.
                    ArrayList<String> sysLabels = new ArrayList<>();
                    // The thread keeps the "\All" system label alongside the destination label.
                    sysLabels.add("\\All");
                    sysLabels.add(account.labelFromPath(destFolder.path()));
                    
                    CanaryCoreMoveManager.kMover().setLabels(sysLabels, accountThreads, null, destFolder, account.username());
                }
                else {
                    // Move the threads.
                    CanaryCoreMoveManager.kMover().moveThreads(accountThreads, null, destFolder, type, null);
                }
            }
            else {
                // Other accounts and destinations.
                CanaryCoreMoveManager.kMover().moveThreads(accountThreads, null, destFolder, type, null);
            }
        }
    }
    
    public void clearSelection() {
        selectionSource.clearSelectionForDataSource(this);
    }
    
    public int numSelectedThreads() {
        ArrayList<CCThread> threads = selectedThreads();
        return threads.size();
    }
    
    /**
     * Reads the preference each time, so a changed setting takes effect on the next move without
     * reloading this object.
     */
    public CCThread nextThreadToDisplayAfterThread(CCThread thread) {
        int selectAfter = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_SELECT_NEW_THREAD_ON_MOVE);
        return nextThreadToDisplayAfterThread(thread, selectAfter);
    }
    
    /**
     * In flat mode this returns the row just above; a non-thread or out-of-range row gives null.
     * In sectioned mode the edge cases of indexPathBeforePath apply.
     */
    public CCThread newerThreadToDisplayAfterThread(CCThread thread) {
        if (this.ignoreSections) {
            return threadForIndex(indexForThread(thread) - 1);
        }
        return threadForIndexPath(indexPathBeforePath(indexPathForThread(thread)));
    }
    
    /**
     * In flat mode this returns the row just below, or null if that row is not a thread. In
     * sectioned mode a thread in the last path makes indexPathAfterPath throw.
     */
    public CCThread olderThreadToDisplayAfterThread(CCThread thread) {
        if (this.ignoreSections) {
            return threadForIndex(indexForThread(thread) + 1);
        }
        return threadForIndexPath(indexPathAfterPath(indexPathForThread(thread)));
    }
    
    /**
     * selectAfter 2 means select nothing, 1 steps upward (lower index), and any other value steps
     * downward.
     */
    public CCThread nextThreadToDisplayAfterThread(CCThread thread, int selectAfter) {
        if (this.ignoreSections) {
            long threadIndex = indexForThread(thread);
            // -1 means the thread is not in the flat list, so no neighbour can be chosen.
            if (threadIndex == -1 || selectAfter == 2) return null;
            if (selectAfter == 1) {
                if (threadForIndex(threadIndex - 1) == null) {
                    // Only one non-thread row is skipped; if the row two places away is also not a
                    // thread, null is returned.
                    return threadForIndex(threadIndex - 2); //Skip one row when the neighbouring row is not a thread
                }
                // A neighbour recorded with setThreadToIgnore is stepped over by recursing from
                // it. For example, from row 5 with row 4 ignored, the search restarts at row 4 and
                // returns row 3.
                if (this.threadToIgnore(threadIndex - 1)) {
                    return nextThreadToDisplayAfterThread(threadForIndex(threadIndex - 1), selectAfter);
                }
                return threadForIndex(threadIndex - 1);
            } else {
                if (threadForIndex(threadIndex + 1) == null) {
                    return threadForIndex(threadIndex + 2); //Skip one row when the neighbouring row is not a thread
                }
                if (this.threadToIgnore(threadIndex + 1)) {
                    return nextThreadToDisplayAfterThread(threadForIndex(threadIndex + 1), selectAfter);
                }
                return threadForIndex(threadIndex + 1);
            }
        } else {
            // Sectioned mode consults neither threadToIgnore nor non-thread items, since section
            // items are walked through allPaths.
            IndexPath path = indexPathForThread(thread);
            if (selectAfter == 2) return null;
            if (selectAfter == 1) {
                return threadForIndexPath(indexPathBeforePath(path));
            }
            return threadForIndexPath(indexPathAfterPath(path));
        }
    }
    
    /**
     * Returns null at once for an empty header list; otherwise it scans forward from the set's
     * first index and returns the first CCThread row it meets.
     */
    public CCThread nextThreadToDisplayAfterIndices(CCUidSet indices) {
        if (displayedHeaders.isEmpty()) {
            return null;
        }
        
        List<Object> headers = displayedHeaders;
        headers.removeAll(indices.asArrayList());
        
        for (long index = indices.firstIndex(); index < headers.size(); index++) {
            Object header = headers.get((int)index);
            if (header instanceof CCThread) {
                return (CCThread)header;
            }
        }
        
        return null;
    }
    
    /**
     * Preference value 1 turns into selectOlder, which scans toward lower indices; every other
     * value, including 2, scans toward higher indices.
     */
    public CCThread nextThreadToDisplayAfterThreads(ArrayList<CCThread> threads) {
        int selectAfter = CanaryCorePreferencesManager.kPreferences().intForKey(CanaryCorePreferencesManager.KEY_PREFS_SELECT_NEW_THREAD_ON_MOVE);
        boolean selectOlder = false;
        if (selectAfter == 1) {
            selectOlder = true;
        }
        return nextThreadToDisplayAfterThreads(threads, selectOlder);
    }    
    
    /**
     * Only the first thread's position anchors the search. Example: headers [A, B, C, D] and
     * threads [B, C] give index 1. After B and C are removed the list is [A, D], so a forward scan
     * returns D and a backward scan starts at 0 and returns A.
     */
    public CCThread nextThreadToDisplayAfterThreads(ArrayList<CCThread> threads, boolean selectOlder) {
        if (displayedHeaders.size() == 0 || threads.size() == 0) {
            return null;
        }
        long firstThreadIndex = displayedHeaders.indexOf(threads.get(0));
        if (firstThreadIndex == -1) {
            return null;
        }
        
        // headers is the same list object as displayedHeaders, so removeAll changes the displayed
        // list itself before the scan.
        List<Object> headers = displayedHeaders;
        headers.removeAll(threads);
        
        if (selectOlder) {
            // Long.max keeps the starting point at 0 or above when the first thread was on row 0.
            firstThreadIndex = Long.max(0, firstThreadIndex - 1);
        }
        
        while ((firstThreadIndex < headers.size()) && (firstThreadIndex >= 0)) {
            Object header = headers.get((int)firstThreadIndex);
            if (header instanceof CCThread) {
                return (CCThread)header;
            }
            if (selectOlder) {
                firstThreadIndex--;
            }
            else {
                firstThreadIndex++;
            }
        }
        
        return null;
    }
    
    /**
     * Works on a copy, so displayedHeaders is untouched. Returns null for an index outside the
     * header list.
     */
    public List headersByRemovingThreadForIndex(int index) {
        if (index < 0 || index >= numDisplayedRows()) {
            return null;
        }
        List headers = new ArrayList(displayedHeaders);
        headers.remove(index);
        
        Object prevHeader = CCNullSafety.getList(headers, index);
        Object nextHeader = CCNullSafety.getList(headers, index + 1);
        
        // After removal, if the row now at index and the one after it are both CCSection, the one
        // at index is dropped too. For example, [T, X, S1, S2] minus row 1 becomes [T, S1, S2] and
        // then [T, S2].
        if ((prevHeader instanceof CCSection) && (nextHeader instanceof CCSection)) {
            headers.remove(index);
        }
        
        return headers;
    }
    
    /**
     * Returns null for an out-of-range section or row, the same checks as itemForIndexPath.
     */
    public ArrayList sectionsByRemovingThreadForIndexPath(IndexPath path) {
        if (path.section < 0 || path.section >= displayedSections.size()) {
            return null;
        }
        CCSection section = displayedSections.get(path.section);
        
        if (path.row < 0 || path.row >= section.items.size()) {
            return null;
        }
        
        ArrayList<CCSection> sections = new ArrayList();
        for (CCSection s : displayedSections) {
            sections.add(s); //Not a deep copy
        }
        
        // The section objects are shared with displayedSections, so removing the row also shortens
        // that section's items in the displayed model. Only the outer list is new.
        CCSection s = sections.get(path.section);
        s.items.remove(path.row);
        // A section emptied by the removal is dropped from the returned list.
        if (s.items.isEmpty()) {
            sections.remove(path.section);
        }
        
        return sections;
    }
    
    /**
     * Returns null when there are no sections or when the last section has no items; it never
     * looks back to earlier sections.
     */
    public IndexPath lastIndexPath() {
        int sectionIndex = displayedSections.size();
        if (sectionIndex == 0) {
            return null;
        }
        sectionIndex--;
        CCSection section = displayedSections.get(sectionIndex);
        if (section.items.isEmpty()) {
            return null;
        }
        return new IndexPath(section.items.size() - 1, sectionIndex);
    }

    /**
     * Paths come out in section order and then in the order pathsWithSectionIndex gives them
     * within each section.
     */
    public synchronized ArrayList<IndexPath> allPaths() {
        ArrayList<IndexPath> paths = new ArrayList<>();
    	enumerateSections((section, index) -> {
    		paths.addAll(section.pathsWithSectionIndex(index));
    	});
        return paths;
    }
    
    /**
     * Passes each section with its zero-based position. Being synchronized, it holds the same lock
     * as the visible-thread cache.
     */
    public synchronized void enumerateSections(CCEnumerateSectionBlock block) {
        int index = 0;
        for (CCSection section : displayedSections) {    
            block.call(section, index);
            index++;
        }
    }
    
    /**
     * Walks the same path order as allPaths but hands each path to the block instead of collecting
     * them.
     */
    public void enumeratePaths(EnumeratePathBlock block) {
      int sectionIndex = 0;
      for (CCSection section : displayedSections) {
        for (IndexPath path : section.pathsWithSectionIndex(sectionIndex)) {
          block.call(path);
        }
        sectionIndex++;
      }
    }
    
    /**
     * Both branches hand every displayed thread to removal, using displayedFolderType as the
     * source type and no forced folder.
     */
    public void emptyDisplayedFolder() {
        if (ignoreSections) {
            // threadsForIndices keeps only rows that are threads, so section rows produced from
            // this set are dropped.
            removeSelectedIndices(CCUidSet.newSet(0L, (long) displayedHeaders.size()), displayedFolderType, null);
        }
        else {
            // The HashSet drops any duplicate paths but loses the display order, which the removal
            // does not need.
            Set<IndexPath> paths = new HashSet<>();
            enumerateSections((section, index) -> {
                paths.addAll(section.pathsWithSectionIndex(index));
            });
            removeSelectedIndexPaths(new ArrayList<IndexPath>(paths), displayedFolderType, null);
        }
    }
    
    public void moveSelectedThreadsToDestinationFolder(CCFolder destinationFolder) {
        moveThreads(selectedThreads(), destinationFolder);
    }
    
    /**
     * Selected threads are grouped by session, and each folder in the group receives the threads
     * of the account that owns it. Folders whose account has no selected threads are skipped.
     */
    public void moveSelectedThreadsToDestinationFolderGroup(CCFolderGroup destinationFolderGroup) {
        Map<String, Set<CCThread>> threads = mapThreadsToSessions(selectedThreads());
        destinationFolderGroup.outlineFoldersCopy().forEach((folder) -> {
            Set<CCThread> sessionThreads = threads.get(folder.session().username());
            if (sessionThreads != null) {
                ArrayList<CCThread> threadsArray = new ArrayList<>(sessionThreads);
                if (threadsArray.size() > 0) {
                    moveThreads(threadsArray, folder);
                }
            }
        });
    }
    
    /**
     * Builds parallel "Folders" and "Levels" lists. The critical folders come first, then the
     * account's outline folders with their children. A folder already listed is not added again,
     * so it keeps its first position and level.
     */
    ConcurrentHashMap folderMapForSession(CCSession session) {
        ArrayList<CCFolder> folders = new ArrayList<>();
        ArrayList levels = new ArrayList<>();
        
        for (CCFolder folder : session.criticalFolders()) {
            populateParentArray(folders, levels, folder, 0, new HashSet<>(), false);
        }
        // The outline object is looked up by username and used without a null check, so the
        // account must have one.
        for (CCFolder folder : CanaryCoreActiveManager.kCore().outlineObjectForKey(session.username()).outlineFoldersCopy()) {
            populateParentArray(folders, levels, folder, 0, new HashSet<>(), false);
        }
        
        ConcurrentHashMap map = new ConcurrentHashMap();
        map.put("Folders", folders);
        map.put("Levels", levels);
        return map;
    }
    
    public ConcurrentHashMap selectionMoveToMapForThread(CCThread thread) {
        return selectionMoveToMapForThread(thread, false);
    }
    
    /**
     * The result map holds "Folders" and "Levels" as parallel lists plus a "Suggestions" list. The
     * session is looked up from the thread's username and must exist.
     */
    public ConcurrentHashMap selectionMoveToMapForThread(CCThread thread, boolean hasLabels) {
        ArrayList<CCFolder> folders = new ArrayList<>();
        ArrayList levels = new ArrayList<>();
        ArrayList<CCFolder> suggestions = new ArrayList<>();
        CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);
        
        /*    FOLDER SUGGESTIONS    */
        if (session.inbox() != null && suggestions.contains(session.inbox()) && !hasLabels) {
            folders.add(session.inbox());
            levels.add(0);
        }
        if (session.archive() != null && suggestions.contains(session.archive()) && !hasLabels) {
            folders.add(session.archive());
            levels.add(0);
        }
        if (session.trash() != null && suggestions.contains(session.trash()) && !hasLabels) {
            folders.add(session.trash());
            levels.add(0);
        }
        if (session.junk() != null && suggestions.contains(session.junk()) && !hasLabels) {
            folders.add(session.junk());
            levels.add(0);
        }
        
        // Starts empty, so only folders already in the list are held back from the outline walk
        // below.
        Set<CCFolder> exclude = new HashSet<>();
        for (CCFolder folder : CanaryCoreActiveManager.kCore().outlineObjectForKey(thread.session).outlineFoldersCopy()) {
            populateParentArray(folders, levels, folder, 0, exclude, hasLabels);
        }
        ConcurrentHashMap map = new ConcurrentHashMap();
        map.put("Folders", folders);
        map.put("Levels", levels);
        map.put("Suggestions", suggestions);
        return map;
    }
    
    
    public ConcurrentHashMap selectionMoveToMap() {
        return selectionMoveToMapForSession(selectionStateSession());
    }
    
    /**
     * The overload without hasLabels builds the full folder tree rather than labels only.
     */
    public ConcurrentHashMap selectionMoveToMapForSession(String session) {
        return selectionMoveToMapForSession(session, false);
    }
    
    /**
     * A null session, as selectionStateSession returns for mixed-account selections, yields a map
     * with three empty lists.
     */
    public ConcurrentHashMap selectionMoveToMapForSession(String session, boolean hasLabels) {
        ArrayList<CCFolder> folders = new ArrayList<CCFolder>();
        ArrayList levels = new ArrayList();
        ArrayList<CCFolder> suggestions = new ArrayList<>();
        
        if (session != null) {
            for (CCThread thread : selectedThreads()) {
            }
            
            Set<CCFolder> exclude = new HashSet<>(suggestions);
            CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
            // The four special folders are offered first, each subject to the rules in
            // validateAndAddFolder.
            validateAndAddFolder(account.inbox(), folders, levels, hasLabels, exclude);
            validateAndAddFolder(account.archive(), folders, levels, hasLabels, exclude);
            validateAndAddFolder(account.trash(), folders, levels, hasLabels, exclude);
            validateAndAddFolder(account.junk(), folders, levels, hasLabels, exclude);
            
            for (CCFolder folder : CanaryCoreActiveManager.kCore().outlineObjectForKey(session).outlineFoldersCopy()) {
                populateParentArray(folders, levels, folder, 0, exclude, hasLabels);
            }
        }
        
        ConcurrentHashMap map = new ConcurrentHashMap();
        map.put("Folders", folders);
        map.put("Levels", levels);
        map.put("Suggestions", suggestions);
        return map;
    }
    
    /**
     * Skips null, the currently displayed folder, folders already listed and excluded folders. Of
     * the rest, only a type-0 folder with hasLabels set is appended, at level 0.
     */
    public void validateAndAddFolder(CCFolder folder, ArrayList<CCFolder> folders, ArrayList levels, boolean hasLabels, Set exclude) {
        if (folder == null) return;
        if (folder == displayedFolder) return; //Don't add the folder that we're currently looking at as a destination
        if (folders.contains(folder)) return;
        if (exclude.contains(folder)) return;
        
        if (hasLabels && folder.type() == 0) {
            folders.add(folder);
            levels.add(0);
            return;
        }
    }
    
    /**
     * Walks depth first, parent before children, at level + 1 per step down. Children are visited
     * even when their parent was skipped, so the child of an excluded folder at level 0 is still
     * added at level 1.
     */
    public void populateParentArray(ArrayList<CCFolder> parentArray, ArrayList levelArray, CCFolder folder, int level, Set exclude, boolean labelsOnly) {
        // With labelsOnly set, only type-0 folders qualify; without it, any folder not already
        // listed and not excluded qualifies.
        if ((parentArray.contains(folder) == false) && (exclude.contains(folder) == false) && ((labelsOnly && (folder.type() == 0)) || labelsOnly == false)) {
            parentArray.add(folder);
            levelArray.add(level);
        }
        
        for (CCFolder childFolder : folder.childFolders()) {
            populateParentArray(parentArray, levelArray, childFolder, (level + 1), exclude, labelsOnly);
        }
    }
    
    public void toggleStarred() {
        toggleStarredForThreads(selectedThreads());
    }
    
    public void togglePinned() {
        togglePinnedForThreads(selectedThreads());
    }
    
    public void toggleUnread() {
        toggleUnreadForThreads(selectedThreads());
    }
    
    /**
     * True only when every selected thread has FLAGGED, and also true for an empty selection.
     */
    public boolean selectionStateStarred() {
    	return doSelectedThreadsHaveFlag(new Flags(Flags.Flag.FLAGGED));
    }
    
    /**
     * Non-group folders: a non-Gmail account always supports moves, and a Gmail account does
     * unless the displayed folder type is 7. A folder group supports moves only when all selected
     * threads share one account.
     */
    public boolean selectionStateMoveTo() {
        CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(selectionStateSession());
        boolean supportsLabels = false;
        boolean isGroup = displayedFolder instanceof CCFolderGroup;
        boolean hasAccount = account != null;
        
        if (isGroup == false) {
            if (account.isGmail() && (displayedFolderType != 7)) supportsLabels = true;
            if (account.isGmail() == false) supportsLabels = true;
        }
        else if (isGroup && hasAccount) {
            supportsLabels = true;
        }
        
        return supportsLabels;
    }
    
    public boolean selectionStatePinned() {
        ArrayList<CCThread> threads = selectedThreads();
        return selectionStatePinnedForThreads(threads);
    }
    
    public boolean selectionStatePinnedForThreads(ArrayList<CCThread> threads) {
        for (CCThread thread : threads) {
            if (thread.isPinned() == false) {
                return false;
            }
        }
        return true;
    }
    
    public boolean selectionStateUnread() {
        // An empty selection reports false, since doThreadsHaveFlag returns true for no threads.
        return !doSelectedThreadsHaveFlag(new Flags(Flags.Flag.SEEN));
    }
    
    /**
     * Returns the common session of all selected threads, or null as soon as one differs. The
     * selection must not be empty, since get(0) runs first, and each session must be non-null for
     * equals.
     */
    public String selectionStateSession() {
        String session = selectedThreads().get(0).session;
        for (CCThread thread : selectedThreads()) {
            if (thread.session.equals(session) == false) {
                session = null;
                break;
            }
        }
        return session;
    }
    
    public void trashSelection() {
        // Same rule as trashThreads, applied to the current selection.
        if (displayedFolder != null && displayedFolder.type() == 6) {
            removeSelectedThreads(selectedThreads(), 6, null);
        }
        else {
            moveThreads(selectedThreads(), 6);
        }
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
    
    public void junkSelection() {
        moveThreads(selectedThreads(), 5);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
    
    public void archiveSelection() {
        moveThreads(selectedThreads(), 7);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
    
    
    /**
     * Every removal here is followed by a selection-view refresh, whereas removeSelectedThreads
     * alone does not refresh.
     */
    public void removeSelectedIndices(CCUidSet indices, int sourceType, CCFolder sourceFolder) {
        removeSelectedThreads(threadsForIndices(indices), sourceType, sourceFolder);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
    
    public void removeSelectedIndexPaths(ArrayList<IndexPath> paths, int sourceType, CCFolder sourceFolder) {
        removeSelectedThreads(threadsForIndexPaths(paths), sourceType, sourceFolder);
        CanaryCoreViewManager.kViews().refreshMailSelectionView();
    }
    
    /**
     * The type and folder are passed to the move manager as given; a null folder leaves the choice
     * to the type code.
     */
    public void removeSelectedThreads(ArrayList<CCThread> threads, int forcedType, CCFolder forcedFolder) {
        CanaryCoreMoveManager.kMover().removeThreads(threads, forcedFolder, forcedType, null);
    }
    
    /**
     * Each session's indices are resolved to threads separately, and every index must resolve to a
     * thread whose session has an account.
     */
    public void moveSelectedIndices(CCUidSet indices, int destinationType, CCFolder destinationFolder) {
        // Determine sessions from the indices themselves.
        ConcurrentHashMap map = mapIndicesToSessions(indices);
        Set sessions = map.keySet();
        
        for (Object obj : sessions) {
            String session = (String)obj;
            CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
            CCUidSet sessionIndices = (CCUidSet)map.get(session);
            ArrayList<CCThread> threads = threadsForIndices(sessionIndices);

            // Unlike moveThreads, this label branch does not check that the destination belongs to
            // the same account, and it does not check how the label name encodes.
            if (account.isGmail() && destinationFolder != null && destinationFolder.type() == 0) {
                // Gmail: Set label(s) on thread instead of moving if destination folder is `Folder With Labels`.
                
                ArrayList<String> sysLabels = new ArrayList<>();
                
                sysLabels.add("\\All");
                sysLabels.add(account.labelFromPath(destinationFolder.path()));
                
                CanaryCoreMoveManager.kMover().setLabels(sysLabels, threads, null, destinationFolder, account.username());
            }
            else {
                // Resolves the session's indices a second time rather than reusing the threads
                // computed above.
                CanaryCoreMoveManager.kMover().moveThreads(threadsForIndices(sessionIndices), null, destinationFolder, destinationType, null);
            }            
        }
    }
    
     /**
      * Groups the threads by session first and falls back to resolving every path when a session
      * has no list.
      */
     public void moveSelectedIndexPaths(ArrayList<IndexPath> paths, int destinationType, CCFolder destinationFolder) {
        ConcurrentHashMap map = mapIndexPathsToSessions(paths);
        Set sessions = map.keySet();
        
        for (Object obj : sessions) {
            String session = (String)obj;
            CCSession account = CanaryCoreAccountsManager.kAccounts().accountForUsername(session);
            ArrayList<CCThread> sessionThreads = (ArrayList<CCThread>)map.get(session);

            ArrayList<CCThread> threads;
            if (sessionThreads != null) {
                threads = sessionThreads;
            }
            else {
                threads = threadsForIndexPaths(paths);
            }

            if (account.isGmail() && destinationFolder != null && destinationFolder.type() == 0) {
                // Gmail: Set label(s) on thread instead of moving if destination folder is `Folder With Labels`.
                        
                ArrayList<String> sysLabels = new ArrayList<>();
                            
                sysLabels.add("\\All");
                CanaryCoreMoveManager.kMover().setLabels(sysLabels, threads, null, destinationFolder, account.username());
            }
            else {
                // The plain move is given the threads of every path, not only those of the current
                // session.
                CanaryCoreMoveManager.kMover().moveThreads(threadsForIndexPaths(paths), null, destinationFolder, destinationType, null);
            }
        }
    }
    
    /**
     * Operation type 2 asks generateMappingForOperationUsingThreads to send Gmail threads with
     * destination types below 1 to label handling and all others to folder copies.
     */
    public void copySelectedIndices(CCUidSet indices, int destinationType, CCFolder destinationFolder) {
        ConcurrentHashMap map = generateMappingForOperationUsingIndices(indices, destinationType, destinationFolder, 2);
        ConcurrentHashMap<String, CCFolder> srcFolders = (ConcurrentHashMap<String, CCFolder>)map.get("Src");
        ConcurrentHashMap dstFolders = (ConcurrentHashMap)map.get("Dst");
        ConcurrentHashMap<String, ArrayList<CCThread>> threads = (ConcurrentHashMap<String, ArrayList<CCThread>>)map.get("Threads");
        
        // Src, Dst and Threads share keys (a source folder's uniqueKey), so one key selects the
        // threads, their source and their target.
        for (Object folder : srcFolders.keySet()) {
            try {
                
                CCFolderSynchronizationManager.kSync().copyThreads(threads.get(folder), srcFolders.get(folder), (CCFolder)dstFolders.get(folder), displayedThreadType);
                
            } catch (Exception e) {
                // A failing copy for one source folder is logged and the loop goes on to the next
                // folder.
                e.printStackTrace();
                
            }
        }
        
        // Holds, per session username, the Src and Dst label maps built for Gmail threads; each
        // destination label is then added through addLabels.
        ConcurrentHashMap set = (ConcurrentHashMap)map.get("SessionThreads");
        
        for (Object set2 : set.keySet()) {
            for (String folderk : ((ConcurrentHashMap<String, Set<CCThread>>)((ConcurrentHashMap)set.get(set2)).get("Dst")).keySet()) {
                ArrayList<String> labels = new ArrayList();
                labels.add(folderk);
                CCFolderSynchronizationManager.kSync().addLabels(labels, (Set)dstFolders.get(folderk), (String)set2, displayedThreadType);
                
            }
        }
    }
    
    /**
     * Same steps as copySelectedIndices, with threads found from index paths.
     */
    public void copySelectedIndexPaths(ArrayList<IndexPath> paths, int destinationType, CCFolder destinationFolder) {
        ConcurrentHashMap map = generateMappingForOperationUsingIndexPaths(paths, destinationType, destinationFolder, 2);
            ConcurrentHashMap<String, CCFolder> srcFolders = (ConcurrentHashMap<String, CCFolder>)map.get("Src");
            ConcurrentHashMap dstFolders = (ConcurrentHashMap)map.get("Dst");
            ConcurrentHashMap<String, ArrayList<CCThread>> threads = (ConcurrentHashMap<String, ArrayList<CCThread>>)map.get("Threads");
            
            for (Object folder : srcFolders.keySet()) {
                try {
                    CCFolderSynchronizationManager.kSync().copyThreads(threads.get(folder), srcFolders.get(folder), (CCFolder)dstFolders.get(folder), displayedThreadType);
                } catch (Exception e) {
                     e.printStackTrace();
                }
            }
            
            ConcurrentHashMap set = (ConcurrentHashMap)map.get("SessionThreads");
            
            for (Object set2 : set.keySet()) {
                for (String folderk : (((ConcurrentHashMap<String, Set<CCThread>>)(((ConcurrentHashMap)set.get(set2))).get("Dst"))).keySet()) {
                    ArrayList<String> labels = new ArrayList<>();
                    labels.add(folderk);
                    
                    CCFolderSynchronizationManager.kSync().addLabels(labels, (Set)dstFolders.get(folderk), (String)set2, displayedThreadType);
                }
            }
    }
    
    /**
     * Flag helpers resolve rows to threads and share addFlag or removeFlag, so the caching and
     * syncing rules are the same whichever row form is used.
     */
    public void addFlagWithIndices(Flags flags, CCUidSet indices) {
        addFlag(flags, threadsForIndices(indices));
    }

    public void addFlagWithPaths(Flags flags, ArrayList<IndexPath> paths) {
        addFlag(flags, threadsForIndexPaths(paths));
    }

    public void removeFlagForIndex(Flags flag, CCUidSet indices) {
        removeFlag(flag, threadsForIndices(indices));
    }
    
    public void removeFlagForPath(Flags flag, ArrayList<IndexPath> indices) {
        removeFlag(flag, threadsForIndexPaths(indices));
    }
    
    /**
     * Callback form of the check: it calls the block with false at the first null thread or thread
     * missing the flag, or with true after all pass. Each call invokes the block once.
     */
    public void doThreadsHaveFlag(ArrayList<CCThread> threads, Flags flag, CCFlagBlock block) {
        for (CCThread thread : threads) {
            if (thread == null || thread.flags().contains(flag) == false) {
                block.call(false);
                return;
            }
        }
        block.call(true);
        return;
    }
    
    /**
     * An empty list returns true. Flags.contains with a Flags argument requires every flag in it
     * to be present.
     */
    public boolean doThreadsHaveFlag(ArrayList<CCThread> threads, Flags flag) {
        for (CCThread thread : threads) {
            if (thread == null || thread.flags().contains(flag) == false) {
                return false;
            }
        }
        return true;
    }
    
    public boolean doSelectedThreadsHaveFlag(Flags flag) {
        return doThreadsHaveFlag(selectedThreads(), flag);
    }
        
    /**
     * Builds a session to folder to UID-set map from the cache keys of each message id. The key
     * cache is updated per message right away, and the server sync then runs once per folder.
     */
    public void removeFlag(Flags flag, ArrayList<CCThread> threads) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, CCUidSet>> map = new ConcurrentHashMap<>();
        
        for (CCThread thread : threads) {
            // Threads with no session are skipped entirely, so neither the cache nor the server
            // changes for them.
            if (thread.session != null) {

                if (map.get(thread.session) == null) {
                    map.put(thread.session, new ConcurrentHashMap<String, CCUidSet>());
                }
                
                for (String mid : thread.iterableMids()) {
                    for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForMid(mid)) {
                        if (map.get(thread.session).get(key.folder) == null) {
                            map.get(thread.session).put(key.folder, CCUidSet.newSet());        
                        }
                        map.get(thread.session).get(key.folder).addIndex(key.uid);
                    }
                    // The local change is made before the server call, so views can show the new
                    // state before the sync callback fires.
                    CanaryCoreKeyCache.kKeys().removeFlag(flag, mid, false);
                }
            }
        }
        
        for (String session : map.keySet()) {
            for (String folder : map.get(session).keySet()) {
                CCFolderSynchronizationManager.kSync().removeFlag(flag, map.get(session).get(folder), folder, session, (object) -> CanaryCoreViewManager.kViews().refreshMailSelectionView());
                
                // Removing SEEN marks those UIDs unread in the folder's index as well, when the
                // folder and its index exist.
                if (flag.contains(Flags.Flag.SEEN)) {
                    CCFolder ccFolder = CanaryCoreAccountsManager.kGetFolder(session, folder);
                    if (ccFolder != null && ccFolder.index != null) {
                        ccFolder.index.ensureUnread(true, map.get(session).get(folder));
                    }
                }
            }
        }
        CanaryCoreViewManager.kViews().refreshMailDisplayView();
        CanaryCoreViewManager.kViews().refreshMailHeaderView();
    }
    
    /**
     * Mirror of removeFlag: same grouping and ordering, with addFlag calls to the cache and the
     * sync manager.
     */
    public void addFlag(Flags flag, ArrayList<CCThread> threads) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, CCUidSet>> map = new ConcurrentHashMap<>();
        
        for (CCThread thread : threads) {
            if (thread.session != null) {

                if (map.get(thread.session) == null) {
                    map.put(thread.session, new ConcurrentHashMap<String, CCUidSet>());
                }
                for (String mid : thread.iterableMids()) {
                    for (CCKey key : CanaryCoreKeyCache.kKeys().validKeysForMid(mid)) {
                        if (map.get(thread.session).get(key.folder) == null) {
                            map.get(thread.session).put(key.folder, CCUidSet.newSet());        
                        }
                        map.get(thread.session).get(key.folder).addIndex(key.uid);
                    }
                    CanaryCoreKeyCache.kKeys().addFlag(flag, mid, false);
                }
            }
        }
        
        for (String session : map.keySet()) {
            for (String folder : map.get(session).keySet()) {
                CCFolderSynchronizationManager.kSync().addFlag(flag, map.get(session).get(folder), folder, session, (object) -> CanaryCoreViewManager.kViews().refreshMailSelectionView());
                
                // Adding SEEN passes false to ensureUnread for the affected UIDs.
                if (flag.contains(Flags.Flag.SEEN)) {
                    CCFolder ccFolder = CanaryCoreAccountsManager.kGetFolder(session, folder);
                    if (ccFolder != null && ccFolder.index != null) {
                        ccFolder.index.ensureUnread(false, map.get(session).get(folder));
                    }
                }
            }
        }
        CanaryCoreViewManager.kViews().refreshMailDisplayView();
        CanaryCoreViewManager.kViews().refreshMailHeaderView();
    }
    
    /**
     * Records the thread's current flat row, -1 if it is not displayed, and creates the list on
     * first use. Recording the same thread twice stores its index twice.
     */
    public void setThreadToIgnore(CCThread thread) {
        long threadIndex = indexForThread(thread);
        if (threadToIgnore == null) {
            threadToIgnore = new ArrayList<>();
        }
        threadToIgnore.add(threadIndex);
    }
    
    /**
     * Ignores arguments that are not CCFolderObject, leaving both fields as they were.
     */
    public void setDisplayedFolder(Object folder) {
        if (folder instanceof CCFolderObject) {
            displayedFolder = ((CCFolderObject)folder);
            isOutline = displayedFolder.isOutline();
        }
    }
    
    public int numDisplayedRows() {
        return displayedHeaders.size();
    }
    
    /**
     * The long index is boxed to Long, which matches the Long values stored by setThreadToIgnore.
     */
    public boolean threadToIgnore(long index) {
        return ((this.threadToIgnore != null) && this.threadToIgnore.contains(index));
    }
    
    /**
     * tids is a comma-separated list of decimal thread ids; a non-numeric entry makes
     * Long.parseLong throw NumberFormatException. Any null that the lookup returns is skipped
     * later by mapThreadsToSessions.
     */
    public void moveDraggedThreads(String tids, int moveTo) {
        ArrayList threads = new ArrayList();
        for (String tid : tids.split(",")) {
            threads.add(CanaryCoreThreadCache.kThreads().threadForTid(Long.parseLong(tid)));
        }
        moveThreads(threads, moveTo);
    }
    
    /**
     * Same parsing as above, moved with type 0 so that destFolder alone decides the target.
     */
    public void moveDraggedThreads(String tids, CCFolder destFolder) {
        ArrayList threads = new ArrayList();
        for (String tid : tids.split(",")) {
            threads.add(CanaryCoreThreadCache.kThreads().threadForTid(Long.parseLong(tid)));
        }
        moveThreads(threads, 0, destFolder);
    }
    
    public void clearIgnoreThread() {
        if (threadToIgnore != null) {
            threadToIgnore.clear();
        }
    }
    
    public void copySelectedIndexPaths(ArrayList<IndexPath> paths, int destinationType) {
        copySelectedIndexPaths(paths, destinationType, null);
    }
    
    /**
     * Only keys with type 0 or below are checked. A key whose validity is below the folder's
     * UIDVALIDITY adds one warning per such key under the folder's display name.
     */
    public void checkUidCollisionsForFolder(CCFolder folder, ConcurrentHashMap warnings) {
        ConcurrentHashMap keyMap = new ConcurrentHashMap<>();
        
        for (CCKey key : CanaryCoreKeyCache.kKeys().keysForFolder(folder)) {
            if (key.type > 0) {
                continue;
            }
            if (key.validity < folder.getUidValidity()) {
                registerWarning("Uid collision in folder: " + folder.localizedDisplayName(), warnings);
            }
            keyMap.put(key.uid, key);
        }
    }
    
    /**
     * Increments the count stored under the warning text, unboxing it to int.
     */
    public void registerWarning(String warning, ConcurrentHashMap<String, Integer> warnings) {
        warnings.put(warning, (int)warnings.get(warning) + 1);
    }
    
    public ConcurrentHashMap generateMappingForOperationUsingIndices(CCUidSet indices, int destinationType, CCFolder destinationFolder, int operationType) {
        ArrayList<CCThread> threads = threadsForIndices(indices);
        ConcurrentHashMap newMap = generateMappingForOperationUsingThreads(threads, destinationType, destinationFolder, operationType);
        return newMap;
    }
    
    public ConcurrentHashMap generateMappingForOperationUsingIndexPaths(ArrayList<IndexPath> indexPaths, int destinationType, CCFolder destinationFolder, int operationType) {
        ArrayList<CCThread> threads = threadsForIndexPaths(indexPaths);
        ConcurrentHashMap newMap = generateMappingForOperationUsingThreads(threads, destinationType, destinationFolder, operationType);
        return newMap;
    }
    
    /**
     * For each thread this either records Gmail labels per session (a Gmail account with
     * destination type below 1 and operation type 2) or records source and destination folders
     * keyed by the source folder's uniqueKey.
     */
    public ConcurrentHashMap generateMappingForOperationUsingThreads(ArrayList<CCThread> threads, int destinationType, CCFolder destinationFolder, int operationType) {
        ConcurrentHashMap<String, ArrayList<CCThread>> threadMapping = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap>> sessionThreadMapping = new ConcurrentHashMap<>();
        ConcurrentHashMap srcFers = new ConcurrentHashMap<>();
        ConcurrentHashMap dstFers = new ConcurrentHashMap<>();
        Set gmailThreads = new HashSet();
        
        for (CCThread thread : threads) {
            if (thread == null) continue;

            CCSession session = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session);

            // Gmail label branch: the source label comes from the thread's active folder, and the
            // destination label from destinationFolder, or else from the account's folder for
            // destinationType.
            if (session.isGmail() && destinationType < 1 && operationType == 2) {
                gmailThreads.add(thread);

                if (sessionThreadMapping.get(thread.session) == null) {
                    sessionThreadMapping.put(thread.session, new ConcurrentHashMap<String, ConcurrentHashMap>());
                    sessionThreadMapping.get(thread.session).put("Src", new ConcurrentHashMap<String, Set<CCThread>>());
                    sessionThreadMapping.get(thread.session).put("Dst", new ConcurrentHashMap<String, Set<CCThread>>());
                }
                
                srcFers = sessionThreadMapping.get(thread.session).get("Src");
                dstFers = sessionThreadMapping.get(thread.session).get("Dst");
                
                String srcLabel = session.labelFromPath(CanaryCoreUtilitiesManager.kUtils().activeFolderForThread(thread).path());
                String dstLabel;
                
                if (destinationFolder != null) {
                    dstLabel = session.labelFromPath(destinationFolder.path());
                }
                else {
                    dstLabel = session.labelFromPath(session.folderForType(destinationType).path());
                }
                
                // A thread is recorded only when both labels are non-null, under its source label
                // in Src and its destination label in Dst.
                if (srcLabel != null && dstLabel != null) {
                    if (srcFers.get(srcLabel) == null) {
                        srcFers.put(srcLabel, new HashSet<CCThread>());
                    }
                    
                    if (dstFers.get(dstLabel) == null) {
                        dstFers.put(dstLabel, new HashSet<CCThread>());
                    }
                    ((Set) srcFers.get(srcLabel)).add(thread);
                    ((Set) dstFers.get(dstLabel)).add(thread);
                }
            }
            else {
                CCFolder srcFolder = CanaryCoreUtilitiesManager.kUtils().activeFolderForThread(thread);
                CCFolder dstFolder;
                if (destinationFolder != null) {
                    dstFolder = destinationFolder;
                }
                else {
                    dstFolder = CanaryCoreAccountsManager.kAccounts().accountForUsername(thread.session).folderForType(destinationType);
                }
                // Only the active folder is used when it is not a search folder and either its
                // type is 3 (Drafts) or the destination is neither trash (6) nor junk (5) while
                // the move-all preference is off. For example, a move to type 1 with the
                // preference off uses one folder, while trashing uses every folder holding the
                // thread.
                if ((srcFolder.isSearchFolder == false) && ((srcFolder.type() == 3) || ((destinationType == 6) || (destinationType == 5 || CanaryCorePreferencesManager.kPreferences().boolForKey(CanaryCorePreferencesManager.KEY_PREFS_MOVE_ALL_MESSAGES))) == false)) {
                    srcFers = new ConcurrentHashMap<>();
                    dstFers = new ConcurrentHashMap<>();
                    
                    // Set up for move. Using srcFolder.uniqueKey() for uniqueness.
                    if (dstFolder != null) {
                        srcFers.put(srcFolder.uniqueKey(), srcFolder);
                        dstFers.put(srcFolder.uniqueKey(), dstFolder);
    
                        if (threadMapping.get(srcFolder.uniqueKey()) == null) {
                            threadMapping.put(srcFolder.uniqueKey(), new ArrayList<CCThread>());
                        }
                        threadMapping.get(srcFolder.uniqueKey()).add(thread);    
                    }
                }
                else {
                    srcFers = new ConcurrentHashMap<>();
                    dstFers = new ConcurrentHashMap<>();
                    Iterable<String> sourceFolders;
                    // Gmail accounts with a real destination type use only the valid folders for
                    // the thread; other cases use every folder the key cache lists for it.
                    if (session.isGmail() && (destinationType >= 1)) {
                        sourceFolders = CanaryCoreKeyCache.kKeys().validFoldersForThread(thread);
                    }
                    else {
                        sourceFolders = CanaryCoreKeyCache.kKeys().foldersForThread(thread);
                    }
    
                    for (Object folderPath : sourceFolders) {
                        String fPath = (String)folderPath;
                        CCFolder f = CanaryCoreAccountsManager.kGetFolder(thread.session, fPath);
                        // The destination folder itself is never a source, so a thread that is
                        // already there is not moved onto itself.
                        if (f != null && dstFolder != null && f != dstFolder) {
                            srcFers.put(f.uniqueKey(), f);
                            dstFers.put(f.uniqueKey(), dstFolder);
    
                            if (threadMapping.get(f.uniqueKey()) == null) {
                                threadMapping.put(f.uniqueKey(), new ArrayList<CCThread>());
                            }
                            threadMapping.get(f.uniqueKey()).add(thread);
                        }
                    }
                }
                
                // A thread taken through the folder branch stops being the active thread; the
                // Gmail label branch leaves the active thread alone.
                if (thread == CanaryCoreActiveManager.kCore().getActiveThread()) {
                    CanaryCoreActiveManager.kCore().setActiveThread(null);
                }
            }
        }
        
        // "Threads", "Src" and "Dst" drive folder copies or moves, "SessionThreads" drives label
        // changes, and "GmailThreads" collects the threads sent to the label branch.
        ConcurrentHashMap map = new ConcurrentHashMap();
        map.put("Threads", threadMapping);
        map.put("Src", srcFers);
        map.put("Dst", dstFers);
        map.put("SessionThreads", sessionThreadMapping);
        map.put("GmailThreads", gmailThreads);
        return map;
    }
    
    /**
     * Replaces the section list by reference and recounts every item. Sections with 2, 0 and 5
     * items give numDisplayedThreads = 7.
     */
    public void setDisplayedSection(ArrayList<CCSection> sections) {
        CCLog.d("[RELOAD]", "Updated Model");
        
        this.displayedSections = sections;
        this.numDisplayedThreads = 0;
        
        for (CCSection section : displayedSections) {
            this.numDisplayedThreads += section.items.size();
        }
    }
    
    /**
     * One thread gives "%@" followed by its subject; any other count, zero included, gives a count
     * string such as "3 thread(s)".
     */
    public String checkpointStringForThreads(ArrayList<IndexPath> indexPaths) {
        ArrayList<CCThread> threads = threadsForIndexPaths(indexPaths);
        if (threads.size() == 1) {
            return "%@" + threads.get(0).subject();
        }
        return threads.size() + " thread(s)";
    }
    
    /**
     * True only for a path in the last section less than 10 rows from its end. With 50 items, row
     * 41 gives 9 and returns true, while row 40 gives 10 and returns false.
     */
    public boolean shouldSynchronizeLocallyForIndexPath(IndexPath indexPath) {
        if (indexPath == null) return false;
        if (indexPath.section != numSections() - 1) return false;
        CCSection section = null;
        
        if (displayedSections.size() != 0) {
            section = displayedSections.get(displayedSections.size() - 1);
        }
        
        if ((section != null) && (section.items.size() - indexPath.row < 10)) return true;
        return false;
    }
    
    /**
     * The row must be a thread and lie fewer than 10 rows before the end of the flat list. With
     * 100 rows, index 91 qualifies and 90 does not.
     */
    public boolean shouldSynchronizeLocallyForIndex(int index) {
        if (threadForIndex(index) == null) return false;
        if (numDisplayedRows() - index < 10) return true;
        return false;
    }
    
    /**
     * Maps type codes 0 to 7 to action names; any other value falls back to "Moved".
     */
    public String actionNameForType(int type) {
        switch (type) {
            case 0: {
                return "Moved";
            }
            case 1: {
                return "Moved to Inbox";
            }
            case 2: {
                return "Moved to Sent";
            }
            case 3: {
                return "Moved to Drafts";
            }
            case 4: {
                return "Moved to Starred";
            }
            case 5: {
                return "Moved to Junk";
            }
            case 6: {
                return "Trashed";
            }
            case 7: {
                return "Archived";
            }
        }
        return "Moved";
    }
    
    /**
     * Passes no source or destination folder, so the move manager works from operationType alone.
     * The result is true whatever the move does.
     */
    boolean moveUnmappedThreads(ArrayList ikey, int operationType, CCIMAPMoveCompletionOperation completionOp) {
        CanaryCoreMoveManager.kMover().moveThreads(ikey, null, null, operationType, completionOp);
        return true;
    }
}
