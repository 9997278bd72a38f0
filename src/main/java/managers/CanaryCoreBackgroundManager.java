/*
 * Hands out one shared background manager implementation through kBackground. It is fetched lazily
 * from the factory under the "kBackground" key with double-checked locking. The factory is asked
 * again only while it keeps returning null.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CanaryCoreBackgroundManagerImplementation;

public class CanaryCoreBackgroundManager {

    private static volatile CanaryCoreBackgroundManagerImplementation mInstance;

    private static CanaryCoreBackgroundManagerImplementation getInstance()
    {
        if (mInstance == null)
        {
            // The lock is the implementation class's monitor, not this class's.
            synchronized (CanaryCoreBackgroundManagerImplementation.class)
            {
                if (mInstance == null) {
                   mInstance = (CanaryCoreBackgroundManagerImplementation)CCFactoryManager.kFactory().getInstance("kBackground");
                }
            }
        }
        return mInstance;
    }

    public static CanaryCoreBackgroundManagerImplementation kBackground() { return getInstance(); }
}
