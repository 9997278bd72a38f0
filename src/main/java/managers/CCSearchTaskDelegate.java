/*
 * Callbacks for reporting that a search task, or one subtask, finished.
 */
package managers;

import objects.CCSearchTask;

public interface CCSearchTaskDelegate {
    void taskDidFinish(CCSearchTask task);
    void taskDidFinishSubtask(CCSearchTask task);
}
