package shared;

import shared.impls.CCMemoryManagerImplementation;

// CCMemoryManager gives access to the platform's memory manager
public class CCMemoryManager {
    static volatile CCMemoryManagerImplementation mInstance;

    /**
     * Resolved once from the factory under "kMemory". Throws through kFactory if no factory has
     * been set yet.
     */
    private static CCMemoryManagerImplementation getInstance() {
        if (mInstance == null) {
            synchronized (CCMemoryManagerImplementation.class) {
                if (mInstance == null) {
                    // mInstance is created by the platform's factory
                    mInstance =
                            (CCMemoryManagerImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kMemory");
                }
            }
        }

        return mInstance;
    }

    public static CCMemoryManagerImplementation kMemory() {
        return getInstance();
    }
}
