/*
 * Turns Android memory pressure into calls to the inherited releaseCaches with a fraction
 * argument. It passes 0.5 for the running trim levels, 1 for background, moderate and complete,
 * and 0.25 when a polled memory check reports low memory.
 */
package core.shared;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;

import core.objects.CCApplication;

import shared.impls.CCMemoryManagerImplementation;

public class CCMemoryManagerAndroid extends CCMemoryManagerImplementation {

    /**
     * Fills a fresh MemoryInfo from the system ActivityManager on each call.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) CCApplication.kApp().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo;
    }

    @Override
    public void handleLowOnMemoryCall(int level) {

        // Trim levels not listed in either branch, such as UI hidden, release nothing.
        if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE ||
           level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
           level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL){
            releaseCaches(0.5);
        }

        else if(level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ||
                level == ComponentCallbacks2.TRIM_MEMORY_MODERATE ||
                level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE){
            releaseCaches(1);
        }

    }

    @Override
    public void releaseMemoryIfNeeded() {
        ActivityManager.MemoryInfo memoryInfo = getAvailableMemory();
        if (memoryInfo.lowMemory) {
            // The release runs on the executor, so the caller returns before caches are freed.
            executor.executeAsync(() -> {
                releaseCaches(0.25);
            });
        }
    }
}
