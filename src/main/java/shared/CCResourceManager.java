package shared;

import shared.impls.CCResourceManagerImplementation;

// CCResourceManager gives access to the platform's resources
public class CCResourceManager {
    static volatile CCResourceManagerImplementation mResourceManager;

    /**
     * Resolved once from the factory under "kResources". Throws through kFactory if no factory
     * has been set yet.
     */
    private static CCResourceManagerImplementation getInstance() {
        if (mResourceManager == null) {
            synchronized (CCResourceManagerImplementation.class) {
                if (mResourceManager == null) {
                    // mResourceManager is created by the platform's factory
                    mResourceManager =
                            (CCResourceManagerImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kResources");
                }
            }
        }

        return mResourceManager;
    }

    public static CCResourceManagerImplementation kResources() {
        return getInstance();
    }
}
