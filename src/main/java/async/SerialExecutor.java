/*
 * Thin facade over one SerialExecutorService, named "canary.default" unless an id is given. Each
 * method forwards to the matching queueing call. executeSync blocks on the returned future and
 * gives null if the task or the wait throws. startLogging sets the service's logging flag.
 */
package async;

import java.util.concurrent.Callable;

public class SerialExecutor extends Executor {
    SerialExecutorService thread;

    public SerialExecutor() {
        this.thread = new SerialExecutorService("canary.default");
    }

    public SerialExecutor(String id) {
        this.thread = new SerialExecutorService(id);
    }

    @Override
    public void executeAsync(Runnable task) {
        this.thread.async(task);
    }
    public void executeAsyncPriority(Runnable task) {
        this.thread.asyncPriority(task);
    }

    public void executeAsyncFirst(Runnable task) {
        this.thread.asyncFirst(task);
    }
    public void executeAsyncLazy(Runnable task) {
        this.thread.asyncLazy(task);
    }
    public void executeAsyncLazyPriority(Runnable task) {
        this.thread.asyncLazyPriority(task);
    }

    public <T> T executeSync(Callable<T> task) {
        try {
            return this.thread.<T>sync(task).get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void startLogging() {
        this.thread.logging = true;
    }
}
