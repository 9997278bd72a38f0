/*
 * Fixed pool, four threads by default and shared through sharedExecutor, kAsync and globalQueue.
 * executeAsync submits each task and records its future. executeSync acts as a barrier: it waits
 * on every recorded future, clears the list, then runs the callable on the pool and blocks for its
 * result.
 */
package async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ParallelExecutor extends Executor {
    private static volatile ParallelExecutor mInstance;
    /**
     * Futures from async tasks not yet drained; the list grows until the next executeSync.
     */
    List<Future<?>> futures = Collections.synchronizedList(new ArrayList<>());
    ExecutorService executorService;

    public ParallelExecutor() {
        this(4);
    }

    public ParallelExecutor(int poolSize) {
        try {
            // Every pool thread gets the same name. If creation throws, executorService stays null
            // and later submits fail into the catch blocks.
            executorService = Executors.newFixedThreadPool(poolSize, (Runnable r) -> new Thread(r, "io.canary.parallel.pool"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ParallelExecutor kAsync() {
        return sharedExecutor();
    }

    public static ParallelExecutor globalQueue() {
        return sharedExecutor();
    }
    public static ParallelExecutor sharedExecutor() {
        if (mInstance == null) {
            synchronized (ParallelExecutor.class) {
                if (mInstance == null) {
                    mInstance = new ParallelExecutor();
                }
            }
        }
        return mInstance;
    }

    @Override
    public synchronized void executeAsync(Runnable task) {
        try {
            Future<?> future = executorService.submit(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    onTaskException(Thread.currentThread(), e);
                }
            });
            futures.add(future);
        } catch (Exception e) {
            e.printStackTrace();
            onTaskException(Thread.currentThread(), e);
        }
    }

    @Override
    public synchronized <T> T executeSync(Callable<T> task) {
        try {
            // The async wrapper swallows task exceptions, so get normally just waits; a failed
            // wait is reported and the loop goes on.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                    onTaskException(Thread.currentThread(), e);
                }
            }

            futures.clear();

            return executorService.submit(() ->{
                try {
                    return task.call();
                } catch (Exception e) {
                    // A failing callable yields null here without reaching onTaskException.
                    return null;
                }
            }).get();

        } catch (Exception e) {
            e.printStackTrace();
            onTaskException(Thread.currentThread(), e);
            return null;
        }
    }
}
