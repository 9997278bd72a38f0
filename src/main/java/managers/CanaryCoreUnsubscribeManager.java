/*
 * Lazily fetches the unsubscribe manager from the factory under the key "kUnsubscribe" and returns
 * that single instance from kUnsubscribe(). The factory result is cast to the implementation
 * class. A volatile field with double-checked locking keeps concurrent first calls from creating a
 * second one.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCUnsubscribeManagerImplementation;

public class CanaryCoreUnsubscribeManager {

    private static volatile CCUnsubscribeManagerImplementation mUnSubscribeManager;

    private static CCUnsubscribeManagerImplementation getInstance() {
        // Only allow one instance of CCUnsubscribeManagerImplementation to be created
        if (mUnSubscribeManager == null) { // check 1
            synchronized (CCUnsubscribeManagerImplementation.class) {
                if (mUnSubscribeManager == null) // check 2
                    mUnSubscribeManager = (CCUnsubscribeManagerImplementation)
                            CCFactoryManager.kFactory().getInstance("kUnsubscribe");
            }
        }
        return mUnSubscribeManager;
    }

    public static CCUnsubscribeManagerImplementation kUnsubscribe() {
        return getInstance();
    }
}
