/*
 * Carries one mail operation's data: a move type, either a header or a list of threads, source and
 * target folders or their type codes, a completion step, a delegate and a retry count; the setup,
 * run, unsetup and complete hooks do nothing in this class.
 */
package managers.offline;

import java.util.ArrayList;

import managers.offline.blocks.CCIMAPMoveCompletionOperation;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCThread;

public class CCOperation {
    /**
     * canRetry holds while retryCount is 0, 1 or 2 and turns false once the count reaches 3.
     */
    public static final int kMaxTransientRetries = 3;

    public MoveOpType type;
    public CCHeader header;
    public ArrayList<CCThread> threads;
    public CCFolder source;
    public CCFolder target;
    public int sourceType;
    public int targetType;
    public int threadType;
    public CCIMAPMoveCompletionOperation completion;
    public CCOperationDelegate delegate;
    public int retryCount;

    public boolean isRetry() {
        return retryCount > 0;
    }

    public boolean canRetry() {
        return retryCount < kMaxTransientRetries;
    }
    public void setup() {}
    public void run() {}
    public void unsetup() {}
    public void complete() {}

    @Override
    public String toString() {
        // A null thread list counts as zero, and the target falls back to its numeric type when no
        // folder is set.
        int count = threads != null ? threads.size() : 0;
        return getClass().getSimpleName() + "(threads=" + count +
                (header != null ? ", header" : "") +
                ", target=" + (target != null ? target.path() : targetType) + ")";
    }

}
