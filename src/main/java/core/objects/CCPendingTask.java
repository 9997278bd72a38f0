package core.objects;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started service that keeps the process running while background work, such as a send, is in
 * progress. CanaryCoreBackgroundManagerAndroid starts it and stops it when the work ends.
 */
public class CCPendingTask extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
