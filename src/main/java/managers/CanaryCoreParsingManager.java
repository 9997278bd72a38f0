/*
 * Runs message parsing tasks one at a time on a serial executor. parse builds a task for a message
 * id with trackers and remote content blocked. queueTask appends it and schedules one run, and
 * each run takes the oldest queued task. The ArrayDeque is accessed here only while holding this
 * object's monitor.
 */
package managers;

import async.SerialExecutor;

import caches.CanaryCoreEMLCache;

import java.util.ArrayDeque;
import java.util.Queue;

import managers.blocks.CCCopilotParsingTaskCompletionBlock;

import objects.CCParsingTask;

import shared.CCLog;

public class CanaryCoreParsingManager {
   private static volatile CanaryCoreParsingManager mInstance = null;
   SerialExecutor queue = new SerialExecutor("canary.parser");
   public Queue<CCParsingTask> tasks = new ArrayDeque();

   private static CanaryCoreParsingManager getInstance() {
      if (mInstance == null) {
         synchronized (CanaryCoreParsingManager.class) {
            if (mInstance == null) mInstance = new CanaryCoreParsingManager();
         }
      }

      return mInstance;
   }

   public static CanaryCoreParsingManager kParser() {
      return getInstance();
   }

   /**
    * Returns its argument unchanged, including null.
    */
   public static String purifyHTML(String html) {
      return html;
   }

   public void dealloc() {
      CCLog.d("[PARSER]", "Deallocated parsing task");
   }

   public void parse(String mid, CCCopilotParsingTaskCompletionBlock completionBlock) {
      CCParsingTask task = new CCParsingTask();
      task.mid = mid;
      task.blockTrackers = true;
      task.blockCanaryTrackers = true;
      task.blockRemoteContent = true;
      // The message is looked up when parse is called, on the caller's thread, not when the task
      // later runs.
      task.message = CanaryCoreEMLCache.kEML().messageForMid(mid);
      task.completionBlock = completionBlock;
      this.queueTask(task);
   }

   public synchronized void queueTask(CCParsingTask task) {
      this.tasks.add(task);
      this.runTasks();
   }

   /**
    * Each call schedules exactly one poll, and queueTask makes one call per added task. Tasks
    * therefore run in the order queued, and a run that finds the queue empty does nothing.
    */
   public void runTasks() {
      this.queue.executeAsync(() -> {
         CCParsingTask task = null;
         synchronized(this) {
            if (this.tasks.size() > 0) {
               task = (CCParsingTask)this.tasks.poll();
            }
         }

         if (task != null) {
            task.run();
         }

      });
   }
}
