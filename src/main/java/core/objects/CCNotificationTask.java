package core.objects;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreStartupManager;

import objects.CCSession;

/**
 * Periodic worker for fetch-mode notifications. It starts the core if needed and synchronizes
 * each enabled account; new mail found while indexing posts the local notifications.
 */
public class CCNotificationTask extends Worker {

    public CCNotificationTask(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        CCApplication.setupSharedAPIIfNeeded();
        CanaryCoreStartupManager.kStartup().startCore(false);

        for (CCSession session : CanaryCoreAccountsManager.kAccounts().enabledAccounts()) {
            session.synchronizeAllFolders();
        }
        return Result.success();
    }
}
