/*
 * Answers thread searches: it keeps a list of recent queries stored in preferences, turns field
 * criteria into lookups against the thread cache, and returns the results sorted by date. It also
 * starts background search tasks. A search returns cached matches at once through the completion
 * block, together with the uid of a task that keeps running. That task reports back to this
 * manager as its delegate, which forwards each report to the searcher when one is set. Callers
 * reach the single shared instance through kSearcher.
 */
package managers;

import caches.CanaryCoreThreadCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

import managers.blocks.CCSearchCompletionBlock;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSearchTask;
import objects.CCSession;
import objects.CCThread;

import render.UniqueArray;

public class CanaryCoreSearchManager implements CCSearchTaskDelegate {

    /**
     * Built lazily under a class lock; being volatile, a thread that reads it as non-null also
     * sees the fields the constructor set.
     */
    private static volatile CanaryCoreSearchManager mInstance;
    /**
     * Receives clear, fetch and task callbacks; every forwarding method below does nothing while
     * it is null.
     */
    public CCSearcher searcher;
    /**
     * Keeps insertion order, so re-adding a query moves it to the end; the whole set is written
     * back to preferences after each change.
     */
    private LinkedHashSet recentSearches;
    /**
     * Running search tasks keyed by their uid, the same uid that is passed to the completion
     * block.
     */
    private ConcurrentHashMap<String, CCSearchTask> searchTasks = new ConcurrentHashMap<>();


    /**
     * Restores the stored recent-search set if preferences hold one, otherwise starts empty; the
     * stored value must be a LinkedHashSet or the cast throws.
     */
    public CanaryCoreSearchManager() {
        if (CanaryCorePreferencesManager.kPreferences().doesKeyExist(CanaryCorePreferencesManager.KEY_PREFS_RECENT_SEARCHES)) {
            recentSearches = (LinkedHashSet) CanaryCorePreferencesManager.kPreferences().objectForKey(CanaryCorePreferencesManager.KEY_PREFS_RECENT_SEARCHES);
        } else {
            recentSearches = new LinkedHashSet();
        }
    }

    private static CanaryCoreSearchManager getInstance() {
        if (mInstance == null) {
            synchronized (CanaryCoreSearchManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCoreSearchManager();
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreSearchManager kSearcher() {
        return CanaryCoreSearchManager.getInstance();
    }


    /**
     * Null or empty input is ignored, and otherwise the query is trimmed and kept only if it is
     * longer than two characters: "  ab " becomes "ab" and is dropped, while "abc" is stored.
     * Removing before adding moves an existing query to the end.
     */
    public void addRecentSearch(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        query = query.trim();
        if (query.length() > 2) {
            recentSearches.remove(query);
            recentSearches.add(query);
            CanaryCorePreferencesManager.kPreferences().setObject(CanaryCorePreferencesManager.KEY_PREFS_RECENT_SEARCHES, recentSearches);
        }
    }

    public void clearSearch() {
        if (searcher != null) {
            searcher.clearSearch();
        }
    }

    public void clearSearch(boolean alsoClearQueries) {
        if (searcher != null) {
            searcher.clearSearch(alsoClearQueries);
        }
    }

    public void didFetchNewSearchedThreadsForFolder(CCFolder folder) {
        if (searcher != null) {
            searcher.didFetchNewSearchedThreadsForFolder(folder);
        }
    }

    public LinkedHashSet getRecentSearches() {
        return recentSearches;
    }


    /**
     * Null or empty criteria yield an empty list without touching the cache; otherwise the cache
     * resolves the field-to-values map into a set of threads, which sortedThreads orders by date.
     */
    public ArrayList<CCThread> getThreads(ConcurrentHashMap<String, ArrayList<String>> map) {
        if (map == null || map.size() == 0) {
            return CCNullSafety.newList(new CCThread[0]);
        }

        return sortedThreads(CanaryCoreThreadCache.kThreads().populateThreadsIdsForSearchDictionary(map));
    }

    /**
     * Runs three separate single-field lookups, matching the person as sender, as "receipients"
     * and as cc. It gathers every result into one UniqueArray and re-sorts the combined list by
     * dateCompare, because each lookup is sorted only within itself.
     */
    public ArrayList<CCThread> getThreadsForPerson(String personString) {
        if (personString == null || personString.length() == 0) {
            return CCNullSafety.newList(new CCThread[0]);
        }

        UniqueArray<CCThread> uniqueArray = new UniqueArray<CCThread>();

        ConcurrentHashMap map = CCNullSafety.newConcurrentMap(
                "sender",
                CCNullSafety.newList(personString)
        );

        uniqueArray.addAll(getThreads(map));

        map = CCNullSafety.newConcurrentMap(
                "receipients",
                CCNullSafety.newList(personString)
        );

        uniqueArray.addAll(getThreads(map));

        map = CCNullSafety.newConcurrentMap(
                "cc",
                CCNullSafety.newList(personString)
        );

        uniqueArray.addAll(getThreads(map));

        uniqueArray.sortUsingComparator((a, b) -> ((CCThread) a).dateCompare((CCThread) b));

        return uniqueArray.iterable();
    }


    public void removeRecentSearch(String query) {
        recentSearches.remove(query);
        CanaryCorePreferencesManager.kPreferences().setObject(CanaryCorePreferencesManager.KEY_PREFS_RECENT_SEARCHES, recentSearches);
    }

    /**
     * Cached matches come back synchronously, before the background task has reported anything.
     * The task gets its delegate before resume so its callbacks reach this manager, and it is
     * registered by uid before the completion block receives the cached threads and that uid. A
     * null session searches without a username.
     */
    public void search(final ConcurrentHashMap params, CCSession session, final CCSearchCompletionBlock completionBlock) {
        CanaryCoreEventsManager.kEvents().record(CanaryCoreEventsManager.kFeatureEventSearch);

        String username = null;
        if (session != null) {
            username = session.username();
        }

        HashSet<CCThread> threads = CanaryCoreThreadCache.kThreads().populateThreadsIdsForSearchDictionary(params, username);

        CCSearchTask searchTask = new CCSearchTask(params, session);
        searchTask.delegate = this;
        searchTask.resume();
        this.searchTasks.put(searchTask.uid, searchTask);

        completionBlock.call(new ArrayList(threads), searchTask.uid);
    }

    /**
     * Copies the set into a new list and orders it by CCThread.dateCompare, leaving the input set
     * unchanged.
     */
    public ArrayList<CCThread> sortedThreads(HashSet<CCThread> inThreads) {
        ArrayList<CCThread> threads = new ArrayList<>(inThreads);

        Comparator<CCThread> comparator = (CCThread thread1, CCThread thread2) -> {
            return thread1.dateCompare(thread2);
        };

        threads.sort(comparator);

        return threads;
    }


    /**
     * Task callbacks are forwarded to the searcher; with no searcher set they are dropped.
     */
    @Override
    public void taskDidFinish(CCSearchTask searchTask) {
        if (searcher != null) {
            searcher.taskDidFinish(searchTask);
        }
    }

    @Override
    public void taskDidFinishSubtask(CCSearchTask searchTask) {
        if (searcher != null) {
            searcher.taskDidFinishSubtask(searchTask);
        }
    }

    public ArrayList<CCThread> threadsForSender(String senderString) {
        return getThreads(CCNullSafety.newConcurrentMap(
                "sender", CCNullSafety.newList(senderString)
        ));
    }

    /**
     * Both criteria go into one map, so the cache gets sender and recipient in a single query
     * rather than as two merged lookups; either value null or empty returns an empty list.
     */
    public ArrayList<CCThread> threadsForSender(String senderString, String receipientString) {
        if (senderString == null || receipientString == null || senderString.isEmpty() || receipientString.isEmpty()) {
            return new ArrayList<>();
        }

        ConcurrentHashMap map = CCNullSafety.newConcurrentMap(
                "sender", CCNullSafety.newList(senderString)
        );
        map.put("receipients", CCNullSafety.newList(receipientString));

        return getThreads(map);
    }

}
