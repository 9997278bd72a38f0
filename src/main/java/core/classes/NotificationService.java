package core.classes;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import managers.CanaryCoreUtilitiesManager;

import shared.CCLog;
import shared.CCNotificationsManager;

public class NotificationService extends JobIntentService {
    private static String tag = "[NotificationService]";
    /**
     * Every enqueue uses this one ID. JobIntentService expects a fixed ID per service class.
     */
    static int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        CCLog.d(tag, "enqueue work");
        enqueueWork(context, NotificationService.class, JOB_ID, work);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CCLog.d(tag, "All eml indexing Task Completed for NotificationService.");
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Indexing only runs while the app is not in the background.
     */
    @Override
    protected void onHandleWork(@NonNull Intent work) {
        // Work received while the app is in the background is dropped. Nothing requeues it, so
        // those UIDs wait for a later enqueue.
        if (!CanaryCoreUtilitiesManager.kUtils().isBackground()) {
            CCLog.d(tag, "eml indexing ---start---");
            CCNotificationsManager.kNotifier().indexFetchedUids();
            CCLog.d(tag, "eml indexing ---end---");
        }
    }
}
