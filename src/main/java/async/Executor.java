/*
 * Base of the executor family, holding static helpers that run work on the main thread through
 * CCHandler, time a task, and route task failures. Subclasses override executeAsync and
 * executeSync; the base versions do nothing and return null. Failures go to the handler set by
 * setTaskExceptionHandler, or else to the failing thread's uncaught-exception handler.
 */
package async;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import managers.preferences.CanaryCorePreferencesManager;

import objects.CCPlatformType;

import shared.CCHandler;
import shared.CCLog;
import shared.CCTime;

public abstract class Executor {
    public interface TaskExceptionHandler {
        void taskFailed(Thread t, Throwable e);
    }

    private static volatile Executor.TaskExceptionHandler taskExceptionHandler;

    public static void ensureOnMainThread(Runnable task) {
        // Runs the task inline on the main thread or on Windows; otherwise it posts the task and
        // blocks the caller until it finishes.
        if (CCHandler.isOnMainThread() || CanaryCorePreferencesManager.platformType ==CCPlatformType.WINDOWS) {
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The single permit is taken at once. The posted wrapper releases it in finally,
                // so the second acquire returns only after the task has run, even if it threw.
                Semaphore sem = new Semaphore(1);
                sem.acquire();
                executeOnMainThread(() -> {
                    try {
                        task.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        sem.release();
                    }
                });
                sem.acquire();
                sem.release();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void executeOnMainThread(Runnable task) {
        // Exceptions are printed, not rethrown, so posted work cannot break the handler's loop.
        CCHandler.post(() -> {
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void measure(Runnable task, String name) {
        double now = CCTime.kSystemTime();
        task.run();
        double delta = CCTime.kSystemTime() - now;
        // The delta is in seconds and is joined straight onto the name, so "load" taking 0.25 is
        // logged as "load0.25s".
        CCLog.d("[MEASURE]", name + delta + "s");
    }

    public static void onTaskException(Thread t, Throwable e) {
        // The volatile field is read once, so the null check and the call use the same handler.
        TaskExceptionHandler handler = taskExceptionHandler;
        if (handler != null) {
            handler.taskFailed(t, e);
        } else {
            // Thread.getUncaughtExceptionHandler falls back to the thread's group when none has
            // been set.
            Thread.UncaughtExceptionHandler exHandler = t.getUncaughtExceptionHandler();
            exHandler.uncaughtException(t, e);
        }
    }

    public static void setTaskExceptionHandler(TaskExceptionHandler taskExceptionHandler) {
        Executor.taskExceptionHandler = taskExceptionHandler;
    }

    public void executeAsync(Runnable task) {

    }

    public <T> T executeSync(Callable<T> task) {

        return null;
    }
}
