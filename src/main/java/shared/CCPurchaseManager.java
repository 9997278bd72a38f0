package shared;

import shared.impls.CCPurchaseManagerImplementation;

// CCPurchaseManager gives access to the platform's purchase manager
public class CCPurchaseManager {
    static volatile CCPurchaseManagerImplementation mPurchaseManager;

    /**
     * Resolved once from the factory under "kPurchase". Throws through kFactory if no factory has
     * been set yet.
     */
    private static CCPurchaseManagerImplementation getInstance() {
        if (mPurchaseManager == null) {
            synchronized (CCPurchaseManagerImplementation.class) {
                if (mPurchaseManager == null) {
                    // mPurchaseManager is created by the platform's factory
                    mPurchaseManager =
                            (CCPurchaseManagerImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kPurchase");
                }
            }
        }

        return mPurchaseManager;
    }

    public static CCPurchaseManagerImplementation kPurchase() {
        return getInstance();
    }

    /**
     * The instance if it has been created already, else null; creates nothing.
     */
    public static CCPurchaseManagerImplementation kPurchaseIfCreated() {
        return mPurchaseManager;
    }
}
