/*
 * Stores a folder's search results, keyed by the search dictionary and by the task that ran each
 * search. It exposes the uid set of the active task, which validate swaps in whenever the active
 * task id changes and then tells folder.index. Downloaded threads are kept by uid, so threads and
 * progress can be read for any stored search. A weakly held observer on search-task cancellation
 * triggers validate.
 */
package classes;

import classes.blocks.FolderSearcIndexEnumerateBlock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import managers.CanaryCoreActiveManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreSearchManager;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCThread;

public class CCFolderSearchIndex {

    private final Observer observer;
    CCFolder folder;
    /**
     * The uid set of the current taskId's search, or an empty set when that task has none.
     */
    CCUidSet activeUids;
    ConcurrentHashMap<ConcurrentHashMap<String, ArrayList<String>>, CCUidSet> searchToIndexMap;
    ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>> taskIdToSearchMap;
    /**
     * Union of every stored search result; containsIndex checks this, not only the active set.
     */
    CCUidSet allUids;
    ConcurrentHashMap uidToThreadMap;
    String taskId;

    public CCFolderSearchIndex(CCFolder fold) {
        folder = fold;
        searchToIndexMap = new ConcurrentHashMap<>();
        taskIdToSearchMap = new ConcurrentHashMap<>();
        uidToThreadMap = new ConcurrentHashMap();
        allUids = CCUidSet.newSet();
        // The observer holds the index weakly, so the notification service registration does not
        // keep it alive.
        WeakReference<CCFolderSearchIndex> caller = new WeakReference<>(this);
        observer = (o, arg) -> {
              CCFolderSearchIndex c = caller.get();
              if (c != null) {
                  c.validate();
              }
            };
        CanaryCoreNotificationService.kNotifications().addObserver(CanaryCoreNotificationService.NotificationSearchTaskCancelled, observer);
    }

    synchronized private boolean validate() {

        // The task id is unchanged, so nothing is recomputed and false tells the caller no switch
        // happened.
        if (CCNullSafety.nullOrEquals(taskId, CanaryCoreActiveManager.kCore().getActiveTaskId())) {
            return false;
        }

        taskId = CanaryCoreActiveManager.kCore().getActiveTaskId();

        ConcurrentHashMap<String, ArrayList<String>> search =
                (ConcurrentHashMap<String, ArrayList<String>>) CCNullSafety.getMap(taskIdToSearchMap, taskId);
        if (search != null) {
            activeUids = searchToIndexMap.get(search);
        } else {
            activeUids = CCUidSet.newSet();
        }
        // Runs on every switch, including a switch to an empty set.
        folder.index.searchSetDidChange();

        return true;
    }

    public void clear() {
        synchronized (this) {
            searchToIndexMap = new ConcurrentHashMap<>();
            activeUids = CCUidSet.newSet();
            allUids = CCUidSet.newSet();
            // A null taskId makes the next validate recompute against the active task.
            taskId = null;
            uidToThreadMap = new ConcurrentHashMap();
        }

    }

    synchronized public boolean containsIndex(long uid) {
        return allUids.containsIndex(uid);
    }

    public void didDownloadThreads(Map threads) {
        synchronized (this) {
            threads.keySet().forEach(thr -> uidToThreadMap.put(thr, threads.get(thr)));
        }
        CanaryCoreSearchManager.kSearcher().didFetchNewSearchedThreadsForFolder(folder);
    }

    public void enumerateIndexes(FolderSearcIndexEnumerateBlock b) {
        synchronized (this) {
            if (activeUids != null) {
                // Enumeration runs under the lock, so the callback blocks other calls on this
                // index.
                activeUids.enumerateIndexes(b::call);
            }
        }

    }

    @Override
    protected void finalize() throws Throwable {

        if (observer != null) {
            CanaryCoreNotificationService.kNotifications().removeObserver(CanaryCoreNotificationService.NotificationSearchTaskCancelled, observer);
        }
        super.finalize();
    }

    /**
     * Returns the share of a search's uids that are already local. Example: 3 of 4 uids local
     * gives 0.75; a search with no uids gives 0 through Math.max; an unknown dictionary counts as
     * complete, 1.0.
     */
    public float progressForSearchDict(ConcurrentHashMap dict) {
        synchronized (this) {
            CCUidSet set = searchToIndexMap.get(dict);
            if (set == null) {
                return 1.0f;
            }

            CCUidSet local = folder.localUids();
            AtomicInteger size = new AtomicInteger(0);
            set.enumerateIndexes((uid) -> {
                if (local.containsIndex(uid)) {
                    size.incrementAndGet();
                }});
            return ((float)size.get()) / Math.max(1, set.size());
        }

    }

    /**
     * Uids without a downloaded thread, and threads with no mids, are left out; a null or unknown
     * dictionary gives an empty list.
     */
    public ArrayList threadsForSearchDict(ConcurrentHashMap dict) {
        if (dict == null) {
            return new ArrayList();
        }
        synchronized (this) {
            CCUidSet set = searchToIndexMap.get(dict);
            if (set != null) {
                ArrayList results = new ArrayList();
                set.enumerateIndexes(uid -> {
                    CCThread thread = (CCThread)uidToThreadMap.get(uid);
                    if (thread != null && thread.mids.size() > 0) {
                        results.add(thread);
                    }
                });
                return results;
            }
        }
        return  new ArrayList();
    }

    public void updateWithSearchedUids(CCUidSet set, ConcurrentHashMap innerSearch, String task) {
        synchronized (this) {
            searchToIndexMap.put(innerSearch, set);
            taskIdToSearchMap.put(task, innerSearch);
            allUids.addIndexes(set);
            // A result for the current task replaces the active set at once.
            if (CCNullSafety.nullOrEquals(task, taskId)){
                activeUids = set;
            }
        }
        // Called outside the lock; validate takes the lock itself and switches only if the active
        // task changed.
        validate();

    }
}
