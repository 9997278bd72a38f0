package shared;

import shared.impls.CCNotificationsManagerImplementation;

// CCNotificationsManager gives access to the platform's notifications manager
public class CCNotificationsManager {
    static volatile CCNotificationsManagerImplementation mInstance;

    /**
     * Resolved once from the factory under "kNotifier". Throws through kFactory if no factory has
     * been set yet.
     */
    private static CCNotificationsManagerImplementation getInstance() {
        if (mInstance == null) {
            synchronized (CCNotificationsManagerImplementation.class) {
                if (mInstance == null) {
                    // mInstance is created by the platform's factory
                    mInstance =
                            (CCNotificationsManagerImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kNotifier");
                }
            }
        }

        return mInstance;
    }

    public static CCNotificationsManagerImplementation kNotifier() {
        return getInstance();
    }
}
