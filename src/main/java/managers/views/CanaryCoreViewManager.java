/*
 * Lazily fetches the shared view-manager implementation from CCFactoryManager under the key
 * "kViews" and caches it for later calls. Double-checked locking with a volatile field builds it
 * once across threads.
 */
package managers.views;

import shared.CCFactoryManager;
import shared.impls.CCViewManagerImplementation;

public class CanaryCoreViewManager {
    private static volatile CCViewManagerImplementation mInstance;

    private static CCViewManagerImplementation getViewManager() {
        if (mInstance == null) {
            synchronized (CCViewManagerImplementation.class) {
                if (mInstance == null) {
                    mInstance = (CCViewManagerImplementation)CCFactoryManager.kFactory().getInstance("kViews");
                }
            }
        }
        return mInstance;
    }

    public static CCViewManagerImplementation kViews() {
        return getViewManager();
    }
}
