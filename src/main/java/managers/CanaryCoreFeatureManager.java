/*
 * Gives access to one feature manager implementation, fetched from the shared factory under
 * "kFeatures" on first use and then cached in a volatile field behind a double-checked lock;
 * kFeatures is the public accessor.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCFeatureManagerImplementation;

public class CanaryCoreFeatureManager {
    private static volatile CCFeatureManagerImplementation mFeatureManager = null;

    private static CCFeatureManagerImplementation getInstance() {
        if (mFeatureManager == null) {
            synchronized (CCFeatureManagerImplementation.class) {
                if (mFeatureManager == null) {
                    mFeatureManager = (CCFeatureManagerImplementation) CCFactoryManager.kFactory().getInstance("kFeatures");
                }
            }
        }

        return mFeatureManager;
    }

    public static CCFeatureManagerImplementation kFeatures() {
        return getInstance();
    }
}
