package async;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import shared.CCLog;

/**
 * One worker thread that runs the tasks of a SerialExecutorBlockingQueue one at a time, in queue
 * order. The thread is started by the first task and ends after it has waited kIdleSeconds with
 * nothing to do; the next task starts a new one.
 */
class SerialExecutorService {
    private static final int kIdleSeconds = 30;

    private final String id;
    private final SerialExecutorBlockingQueue queue = new SerialExecutorBlockingQueue();
    private Thread worker;
    /**
     * When set, every task logs how long it waited and how long it ran.
     */
    boolean logging;

    SerialExecutorService(String id) {
        this.id = id;
    }

    void async(Runnable task) {
        synchronized (this) {
            queue.put(wrap(task));
            ensureWorker();
        }
    }

    /**
     * Runs after the priority tasks already queued, ahead of ordinary ones.
     */
    void asyncPriority(Runnable task) {
        synchronized (this) {
            queue.putPriority(wrap(task));
            ensureWorker();
        }
    }

    /**
     * Runs next, ahead of everything queued.
     */
    void asyncFirst(Runnable task) {
        synchronized (this) {
            queue.putFirst(wrap(task));
            ensureWorker();
        }
    }

    /**
     * The lazy lanes share the order of their plain lanes.
     */
    void asyncLazy(Runnable task) {
        async(task);
    }

    void asyncLazyPriority(Runnable task) {
        asyncPriority(task);
    }

    /**
     * Queued like async. Called from this executor's own thread, the task runs at once, since
     * waiting for it there would never end.
     */
    <T> Future<T> sync(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        synchronized (this) {
            if (Thread.currentThread() == worker) {
                future.run();
                return future;
            }
            queue.put(future);
            ensureWorker();
        }
        return future;
    }

    private FutureTask<Void> wrap(Runnable task) {
        long queuedAt = System.currentTimeMillis();
        return new FutureTask<>(() -> {
            long startedAt = System.currentTimeMillis();
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
                Executor.onTaskException(Thread.currentThread(), e);
            }
            if (logging) {
                CCLog.d("[" + id + "]", "Waited " + (startedAt - queuedAt) + "ms, ran " + (System.currentTimeMillis() - startedAt) + "ms");
            }
        }, null);
    }

    /**
     * Callers hold this object's lock.
     */
    private void ensureWorker() {
        if (worker != null) {
            return;
        }
        worker = new Thread(this::runLoop, id);
        worker.setDaemon(true);
        worker.start();
    }

    private void runLoop() {
        while (true) {
            FutureTask<?> task = queue.get(kIdleSeconds);
            if (task == null) {
                synchronized (this) {
                    // Tasks are put under this lock, so an empty queue here stays empty until a new
                    // worker is started.
                    if (queue.sem.availablePermits() == 0) {
                        worker = null;
                        return;
                    }
                }
                continue;
            }
            task.run();
        }
    }
}
