/*
 * Exposes one shared contact manager implementation through kContacts. It is created lazily by
 * asking the factory for "kContacts", using double-checked locking on a volatile field so only one
 * instance is stored.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CanaryCoreContactManagerImplementation;

public class CanaryCoreContactManager {

    private static volatile CanaryCoreContactManagerImplementation mContactManager;

    private static CanaryCoreContactManagerImplementation getInstance()
    {
        if (mContactManager == null)
        {
            // The lock is taken on the implementation class, and the null check is repeated inside
            // it.
            synchronized (CanaryCoreContactManagerImplementation.class)
            {
                if (mContactManager == null) {
                    mContactManager = (CanaryCoreContactManagerImplementation)CCFactoryManager.kFactory().getInstance("kContacts");
                }
            }
        }
        return mContactManager;
    }

    public static CanaryCoreContactManagerImplementation kContacts() { return getInstance(); }

}
