/*
 * Hands tasks to a serial executor and merges requests by task key. A request whose key is already
 * held adds its completion block to the existing task instead of queuing another. Each dequeued
 * task also gets a block that frees its key and pulls the next task, so a task that never
 * completes keeps its key held.
 */
package managers.pgp.task;

import async.SerialExecutor;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import managers.pgp.task.blocks.CCTaskCompletionBlock;

import objects.CCNullSafety;

public class CCTaskQueue {
    ArrayList<CCTask> tasks = new ArrayList<>();
    ConcurrentHashMap<String, CCTask> tasksMap = new ConcurrentHashMap();
    SerialExecutor serialQueue = new SerialExecutor();

    public CCTask nextTask() {
        synchronized (this) {
            if (tasks.isEmpty()) {
                return null;
            }
            // Takes from the end, so the most recently queued waiting task is taken first.
            return tasks.remove(tasks.size() - 1);
        }
    }

    public void queueTask(CCTask task, CCTaskCompletionBlock completionBlock) {
        synchronized (this) {
            CCTask alreadyQueuedTask = null;
            String key = task.key();
            // Only the first request for a key creates an entry; later ones just register blocks
            // until that task completes.
            if (CCNullSafety.getMap(tasksMap, key) == null) {
                CCNullSafety.putMap(tasksMap, key, task);
                alreadyQueuedTask = task;
                tasks.add(task);
            } else {
                alreadyQueuedTask = (CCTask) CCNullSafety.getMap(tasksMap, key);
            }
            if (alreadyQueuedTask != null) {
                alreadyQueuedTask.registerCompletionBlock(completionBlock);
            }

            synchronize();
        }
    }

    public void synchronize() {
        CCTask task = nextTask();

        if (task == null) {
            return;
        }

        final CCTask finalTask = task;
        // This block is added after the caller's block, so callers are notified before the key is
        // freed and the next task is pulled.
        task.registerCompletionBlock((data, success, error) -> {
            synchronized (this) {
                CCNullSafety.removeMap(tasksMap, finalTask.key());
            }
            synchronize();
        });

        Runnable runnable = task.run();
        serialQueue.executeAsync(runnable);
    }
}
