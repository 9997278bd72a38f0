/*
 * Lazily fetches the shared utility manager from the factory under the key "kUtils" and caches it
 * in a volatile field. The templates manager calls kUtils() to get its application support path.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCUtilityManagerImplementation;

public class CanaryCoreUtilitiesManager {

    private static volatile CCUtilityManagerImplementation mUtilityManager;

    private static CCUtilityManagerImplementation getUtilityManager() {
        if (mUtilityManager == null) { // check 1
            synchronized (CCUtilityManagerImplementation.class) {
                if (mUtilityManager == null) // check 2
                    mUtilityManager = (CCUtilityManagerImplementation)
                            CCFactoryManager.kFactory().getInstance("kUtils");
            }
        }
        return mUtilityManager;
    }

    public static CCUtilityManagerImplementation kUtils() {
        return getUtilityManager();
    }

}
