/*
 * Task queue whose semaphore counts queued FutureTasks. put appends at the tail, putFirst inserts
 * at the front, and putPriority inserts after earlier front-placed entries. get waits for a
 * permit, forever or up to a timeout, and then removes the head.
 */
package async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class SerialExecutorBlockingQueue {
    Semaphore sem = new Semaphore(0);
    List<FutureTask> blocks;
    /**
     * Counts front entries placed by putFirst or putPriority and not yet taken. With [A],
     * putPriority(P1) gives [P1, A] and a count of 1; putPriority(P2) gives [P1, P2, A] and 2;
     * putFirst(F) gives [F, P1, P2, A] and 3.
     */
    private int headCount = 0;

    SerialExecutorBlockingQueue() {
        blocks = Collections.synchronizedList(new ArrayList<FutureTask>());
    }

    /**
     * Any take removes a front entry, so the count drops by one but never below zero.
     */
    private FutureTask<?> takeHead() {
        synchronized (blocks) {
            FutureTask<?> head = blocks.remove(0);
            if (headCount > 0) {
                headCount--;
            }
            return head;
        }
    }

    FutureTask<?> get() {
        try {
            this.sem.acquire();
            return takeHead();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    FutureTask<?> get(int timeoutSecond) {
        try {
            // A timeout returns null, as does interruption, so callers cannot tell them apart.
            if (this.sem.tryAcquire(timeoutSecond, TimeUnit.SECONDS)) {
                return takeHead();
            } else {
                return null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    void put(FutureTask<?> task) {
        this.blocks.add(task);
        this.sem.release();
    }

    void putFirst(FutureTask<?> task) {
        synchronized (blocks) {
            this.blocks.add(0, task);
            this.headCount++;
        }
        // The permit is released only after the insert, so a getter never finds the list empty.
        this.sem.release();
    }

    void putPriority(FutureTask<?> task) {
        synchronized (blocks) {
            this.blocks.add(this.headCount, task);
            this.headCount++;
        }
        this.sem.release();
    }
}
