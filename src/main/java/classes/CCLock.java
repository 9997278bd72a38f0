/*
 * Acts as a mutual-exclusion lock built on a fair one-permit semaphore, so waiting threads enter
 * in arrival order and their waits ignore interruption.
 */
package classes;

import blocks.SyncBlock;

import java.util.concurrent.Semaphore;

public class CCLock
{
    private volatile Semaphore semaphore;
    
    public CCLock() {
        semaphore = new Semaphore(1, true);
    }
    
    public void lock() {
        semaphore.acquireUninterruptibly();
    }
    
    /**
     * Exceptions from block are printed, not rethrown, and the permit is released in every case.
     */
    public void run(final SyncBlock block) {
        semaphore.acquireUninterruptibly();
        try {
            block.call();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            semaphore.release();
        }
    }
    
    public void unlock() {
        semaphore.release();
    }
}
