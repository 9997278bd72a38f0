/*
 * Posted to the main thread; running it marks it as called and wakes anyone waiting on it.
 */
package async;

public class AnrSupervisorCallback implements Runnable {
    private boolean mCalled;

    synchronized boolean isCalled() {
        return mCalled;
    }

    @Override
    public synchronized void run() {
        mCalled = true;
        notifyAll();
    }
}
