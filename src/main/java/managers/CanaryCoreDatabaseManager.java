/*
 * Returns one shared database manager implementation from kDatabase. It is created on first call
 * by the factory under the "kDatabase" key, guarded by double-checked locking on a volatile field.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCDatabaseManagerImplementation;

public class CanaryCoreDatabaseManager {

    private static volatile CCDatabaseManagerImplementation mDatabase;

    private static CCDatabaseManagerImplementation getInstance()
    {
        if (mDatabase == null)
        {
            synchronized (CCDatabaseManagerImplementation.class)
            {
                // Re-checking inside the lock stops a racing thread from replacing an instance
                // that another thread has just stored.
                if (mDatabase == null) {
                    mDatabase = (CCDatabaseManagerImplementation)CCFactoryManager.kFactory().getInstance("kDatabase");
                }
            }
        }
        return mDatabase;
    }

    public static CCDatabaseManagerImplementation kDatabase() {
        return getInstance();
    }

}
