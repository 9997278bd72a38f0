package objects;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets one holder run at a time. Refused attempts while held set a flag, so the holder reruns
 * once, however many were refused.
 */
public class CCSynchronizedLock
{
    private AtomicBoolean isRunning;
    private AtomicBoolean needsRun;

    public CCSynchronizedLock()
    {
        /// Initialize...
        isRunning = new AtomicBoolean(false);
        needsRun = new AtomicBoolean(false);
    }

    /// MARK: - Locks

    public boolean acquireLock()
    {
        // The check and set happen under one lock, so two callers never both acquire.
        synchronized (this)
        {
            /// Running...
            if (isRunning.get())
            {
                /// Run later
                needsRun.set(true);

                return false;
            }

            /// Set true
            isRunning.set(true);

            return true;
        }
    }

    /**
     *
     * @return Does the engine need to be run again
     */
    public boolean releaseLock ()
    {
        // The lock is already released when this returns true, so a rerun must call acquireLock
        // again.
        synchronized (this)
        {
            /// Set running = false
            isRunning.set(false);

            /// Needs run
            if (needsRun.get())
            {
                /// Reset the needs
                needsRun.set(false);

                return true;
            }

            /// Set needs run false
            needsRun.set(false);

            return false;
        }
    }
}
