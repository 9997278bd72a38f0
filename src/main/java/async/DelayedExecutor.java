/*
 * Lazily created shared scheduler with eight core threads. Both overloads run a task once after
 * the delay and return its ScheduledFuture, which can cancel it or, for a Callable, give its
 * result.
 */
package async;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedExecutor {
    private final ScheduledExecutorService scheduler;
    private static volatile DelayedExecutor mInstance;

    public DelayedExecutor() {
        // Up to eight delayed tasks can run at once; any more wait for a free thread.
        this.scheduler = Executors.newScheduledThreadPool(8);
    }

    public static DelayedExecutor getInstance(){
        if (mInstance==null){
            synchronized (DelayedExecutor.class){
                if (mInstance==null){
                    mInstance=new DelayedExecutor();
                }
            }
        }
        return mInstance;
    }

    public ScheduledFuture executeDelayed(Runnable task, long delay, TimeUnit timeUnit) {
        return scheduler.schedule(task, delay, timeUnit);
    }

    public ScheduledFuture executeDelayed(Callable task, long delay, TimeUnit timeUnit) {
        return scheduler.schedule(task, delay, timeUnit);
    }
}
