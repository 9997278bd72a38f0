/*
 * Supplies one shared sending-manager implementation, created on first use by the factory under
 * the key "kSender".
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCSendingManagerImplementation;

public class CanaryCoreSendingManager {
    private static volatile CCSendingManagerImplementation mSendingManager;


    /**
     * Double-checked locking on the implementation class; the factory result is cast, so an object
     * of another type fails here.
     */
    private static CCSendingManagerImplementation getInstance() {
        if (mSendingManager == null) {
            synchronized (CCSendingManagerImplementation.class) {
                if (mSendingManager == null) {
                    mSendingManager = (CCSendingManagerImplementation)CCFactoryManager.kFactory().getInstance("kSender");
                }
            }
        }
        return mSendingManager;
    }

    public static CCSendingManagerImplementation kSender() {
        return getInstance();
    }
}
