/*
 * Keeps a process-wide list of folder operations that have been created or started, ordered by
 * priority, so they can be indexed and cancelled by session. The record methods and the lookups
 * synchronize on the single instance. purgeOperationsForSession removes matching entries under
 * that lock and cancels them only after releasing it.
 */
package managers.mailcorefolderoperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;

public class CCFolderOperationsRecorder {
    /**
     * Marked volatile for the double-checked locking in getInstance, where the second null check
     * inside the lock stops two threads from both creating an instance.
     */
    private static volatile CCFolderOperationsRecorder mInstance = null;
    public ArrayList<CCFolderBaseOperation> ops = new ArrayList<>();

    private static CCFolderOperationsRecorder getInstance() {
        if (mInstance == null) {
            synchronized (CCFolderOperationsRecorder.class) {
                if (mInstance == null) {
                    mInstance = new CCFolderOperationsRecorder();
                }
            }
        }
        return mInstance;
    }

    public static CCFolderOperationsRecorder kOpRecorder() {
        return CCFolderOperationsRecorder.getInstance();
    }

    public synchronized Integer numOperations() {
        return ops.size();
    }

    public synchronized CCFolderBaseOperation operationAtIndex(Integer index) {
        // Out-of-range indexes such as -1 or ops.size() return null instead of throwing.
        if (index >= 0 && index < ops.size()) {
            return ops.get(index);
        }
        return null;
    }

    public void purgeOperationsForSession(CCSession session) {
        purgeOperationsForSession(session, false);
    }

    /*
     * Removes every recorded operation belonging to the session or one of its folders
     *   and cancels it.
     */
    public void purgeOperationsForSession(CCSession session, boolean disconnected) {
        // Collected in a set, so an operation matched both by its session and by one of the
        // session's folders is cancelled once.
        Set<CCFolderBaseOperation> toCancel = new HashSet<>();

        synchronized (this) {
            for (CCFolderBaseOperation operation : CCNullSafety.modifiableList(ops)) {
                if (CCNullSafety.nullSafeEquals(operation.sessionForOperation(), session)) {
                    ops.remove(operation);
                    toCancel.add(operation);
                }
            }
            for (CCFolder folder : session.folders()) {
                for (CCFolderBaseOperation operation : CCNullSafety.modifiableList(ops)) {
                    if (CCNullSafety.nullSafeEquals(operation.folder(), folder)) {
                        ops.remove(operation);
                        toCancel.add(operation);
                    }
                }
            }
        }
        // Cancellation runs outside the lock, so completion blocks and cancel hooks do not run
        // while the recorder is held.
        for (CCFolderBaseOperation operation : toCancel) {
            operation.cancelOperation(disconnected);
        }
    }

    public synchronized void recordOperationCompleted(CCFolderBaseOperation operation) {
        ops.remove(operation);
    }

    public synchronized void recordOperationCreated(CCFolderBaseOperation operation) {
        // Created and started events can both arrive for one operation; the contains check keeps a
        // single entry.
        if (!ops.contains(operation)) {
            ops.add(operation);
        }
    }

    public synchronized void recordOperationStarted(CCFolderBaseOperation operation) {
        if (!ops.contains(operation)) {
            ops.add(operation);
        }

        //sort op array
        sanitizeOperations();
    }

    /**
     * Sorts ascending by priority, so a persist (1) precedes a move (5) and a purge (9). It takes
     * no lock itself and relies on callers such as recordOperationStarted holding it.
     */
    public void sanitizeOperations() {
        //sort
        Collections.sort(ops, (s1, s2) -> Integer.compare(s1.priority(), s2.priority()));
    }

}
