/*
 * Watchdog loop. Each cycle posts a fresh callback through CCHandler and waits up to 5 seconds for
 * it to run; if it has not run, an AnrException is built and reported. Between cycles the loop
 * sleeps 5 seconds. A stop request makes checkStopped throw after a one-second pause, which ends
 * the loop.
 */
package async;

import shared.CCHandler;
import shared.CCLog;

public class AnrSupervisorRunnable implements Runnable {
    private CCHandler mHandler;
    private boolean mStopped;
    private boolean mStopCompleted;

    public AnrSupervisorRunnable() {
        mHandler = new CCHandler();
        mStopCompleted = true;
    }

    /**
     * The sleep holds this object's monitor, so stop, unstopp and isStopped calls wait until it
     * returns.
     */
    private synchronized void checkStopped() throws InterruptedException {
        if (mStopped) {
            Thread.sleep(1000);
            if (mStopped) {
                throw new InterruptedException();
            }
        }
    }

    synchronized boolean isStopped() {
        return mStopCompleted;
    }

    @Override
    public void run() {
        // Cleared on entry so that AnrSupervisor.start will not submit a second loop while this
        // one runs.
        mStopCompleted = false;
        for (;;) {
            if (Thread.interrupted()) {
                break;
            }
            try {
                AnrSupervisorCallback callback = new AnrSupervisorCallback();
                // The callback's lock is taken before posting. Its synchronized run cannot notify
                // before wait begins, and wait releases the lock.
                synchronized (callback) {
                    CCHandler.post(callback);
                    callback.wait(5000);
                    if (!callback.isCalled()) {
                        // ANR detected and report
                        AnrException e = new AnrException(Thread.currentThread());
                        e.logProcessMap(e);

                        // Waits with no timeout until the main thread finally runs the callback.
                        callback.wait(); // wait until system recovery
                    }
                }
                checkStopped();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
               break;
            }
        }
        mStopCompleted = true;
        CCLog.d("AnrSupervisor", "ANR supervision stopped");
    }

    synchronized void stop() {
        CCLog.d("AnrSupervisor","Stopping...");
        mStopped = true;
    }

    synchronized void unstopp() {
        CCLog.d("AnrSupervisor","Revert stopping...");
        mStopped = false;
    }
}
