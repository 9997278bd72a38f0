/*
 * Starts and stops the CCPendingTask service so work can continue while the app is in the
 * background. The handle passed to beginTask is kept in a static field and also sent to the
 * service as an extra.
 */
package core.shared;

import android.content.Intent;

import core.managers.CanaryCoreContextManager;
import core.objects.CCPendingTask;

import shared.impls.CanaryCoreBackgroundManagerImplementation;

public class CanaryCoreBackgroundManagerAndroid extends CanaryCoreBackgroundManagerImplementation
{
    public static String username;
    @Override
    public void beginTaskWithExpirationHandler (String taskHandle)
    {
        // Stored statically so other code can still read it after this call returns.
        CanaryCoreBackgroundManagerAndroid.username = taskHandle;
        Intent inent = new Intent(CanaryCoreContextManager.kApplicationContext(), CCPendingTask.class);
        inent.putExtra("showNotification", false);
        inent.putExtra("username", taskHandle);
        try {
            // Start failures are printed and swallowed, so callers get no signal that the service
            // did not start.
            CanaryCoreContextManager.kApplicationContext().startService(inent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void endBackgroundTaskWithIdentifier()
    {
        // stopService matches the service by component, so the extras do not need to repeat the
        // username.
        Intent inent = new Intent(CanaryCoreContextManager.kApplicationContext(), CCPendingTask.class);
        inent.putExtra("showNotification", false);
        try {
            CanaryCoreContextManager.kApplicationContext().stopService(inent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
