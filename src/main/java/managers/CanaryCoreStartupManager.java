/*
 * Supplies one shared startup-manager implementation, created on first use by the factory under
 * the key "kStartup".
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCStartupManagerImplementation;

public class CanaryCoreStartupManager {
    static volatile CCStartupManagerImplementation mStartupManager;

    /**
     * Double-checked locking on the implementation class; the factory result is cast, so an object
     * of another type fails here.
     */
    private static CCStartupManagerImplementation getInstance() {
        if (mStartupManager == null) {
            synchronized (CCStartupManagerImplementation.class) {
                if (mStartupManager == null) {
                    mStartupManager = (CCStartupManagerImplementation)CCFactoryManager.kFactory().getInstance("kStartup");
                }
            }
        }
        return mStartupManager;
    }

    public static CCStartupManagerImplementation kStartup() {
        return getInstance();
    }

}
