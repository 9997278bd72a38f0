/*
 * Supplies one shared status-manager implementation, created on first use by the factory under the
 * key "kStatus".
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCStatusManagerImplementation;

public class CanaryCoreStatusManager {
    private static volatile CCStatusManagerImplementation mStatusManager;

    /**
     * Public, unlike its siblings, so callers may use this or kStatus; the factory result is cast,
     * so an object of another type fails here.
     */
    public static CCStatusManagerImplementation getInstance() {
        if (mStatusManager == null) {
            synchronized (CCStatusManagerImplementation.class) {
                if (mStatusManager == null) {
                    mStatusManager = (CCStatusManagerImplementation)CCFactoryManager.kFactory().getInstance("kStatus");
                }
            }
        }
        return mStatusManager;
    }

    public static CCStatusManagerImplementation kStatus() {
        return getInstance();
    }

}
