/*
 * Receives search task progress and completion, newly fetched threads for a folder, and requests
 * to clear the search, optionally keeping its term.
 */
package managers;

import objects.CCFolder;
import objects.CCSearchTask;

public interface CCSearcher {
    void taskDidFinishSubtask(CCSearchTask task);
    void taskDidFinish(CCSearchTask task);
    void taskDidProgress(CCSearchTask task);
    void didFetchNewSearchedThreadsForFolder(CCFolder folder);
    public void clearSearch(boolean keepTerm);
    public void clearSearch();
}
