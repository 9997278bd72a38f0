/*
 * Runs each task inline on the caller's thread, one at a time per instance under its monitor;
 * exceptions are printed, and executeSync returns null on failure.
 */
package async;

import java.util.concurrent.Callable;

public class LocalExecutor extends Executor {
    @Override
    public void executeAsync(Runnable task) {
        synchronized (this) {
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public <T> T executeSync(Callable<T> task) {
        synchronized (this) {
            try {
                return task.call();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
