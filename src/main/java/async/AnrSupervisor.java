/*
 * Process-wide lazy singleton that runs one AnrSupervisorRunnable on a single background thread,
 * with start and stop toggling it.
 */
package async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnrSupervisor {
    private static volatile AnrSupervisor mInstance;

    public static AnrSupervisor getInstance() {
        if (mInstance == null) {
            synchronized (AnrSupervisor.class) {
                if (mInstance == null) {
                    mInstance = new AnrSupervisor();
                }
            }
        }
        return mInstance;
    }

    private final AnrSupervisorRunnable mSupervisor;
    private ExecutorService mExecutor;

    public AnrSupervisor() {
        mExecutor = Executors.newSingleThreadExecutor();
        mSupervisor = new AnrSupervisorRunnable();
    }

    /**
     * isStopped reports a finished loop, which is also the initial state, so the runnable is
     * resubmitted; if the loop is still running, start only withdraws a pending stop request.
     */
    public synchronized void start() {
        synchronized (mSupervisor) {
            if (mSupervisor.isStopped()) {
                mExecutor.execute(mSupervisor);
            } else {
                mSupervisor.unstopp();
            }
        }
    }

    public synchronized void stop() {
        mSupervisor.stop();
    }
}
