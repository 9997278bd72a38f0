/*
 * Counts outstanding work and calls the completion block when a decrement brings the count to
 * zero. complete forces zero and fires the block once. All methods lock on the instance.
 */
package classes;

import java.util.concurrent.atomic.AtomicInteger;

import managers.blocks.ThreadOrganizerCompletionBlock;

public class CCAtomicCounter {
    AtomicInteger counter;
    ThreadOrganizerCompletionBlock completionBlock;

    public CCAtomicCounter(int initialCount, ThreadOrganizerCompletionBlock completionBlock) {
        counter = new AtomicInteger(initialCount);
        this.completionBlock = completionBlock;
    }

    public CCAtomicCounter(ThreadOrganizerCompletionBlock completionBlock) {
        counter = new AtomicInteger(0);
        this.completionBlock = completionBlock;
    }

    /**
     * Setting zero first means the check passes whenever a block is set. Clearing the block then
     * stops later decrements from firing it again.
     */
    public synchronized void complete() {
        counter.set(0);
        if (counter.get() == 0 && completionBlock != null) {
            completionBlock.call();
            completionBlock = null;
        }
    }

    public synchronized int count() {
        return counter.get();
    }

    public synchronized void decrementCounter() {
        decrementCounter(true);
    }

    /**
     * With clearCallback false the block fires every time the count reaches zero again, for
     * example at 1→0 and again after an increment and a decrement. Going from 0 to -1 does not
     * fire it.
     */
    public synchronized void decrementCounter(boolean clearCallback) {
        counter.addAndGet(-1);
        if (counter.get() == 0 && completionBlock != null) {
            completionBlock.call();

            if (clearCallback) {
                completionBlock = null;
            }
        }
    }

    public synchronized void incrementCounter() {
        counter.addAndGet(1);
    }
}
