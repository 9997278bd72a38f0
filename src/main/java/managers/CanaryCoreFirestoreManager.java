/*
 * Hands out one Firestore manager implementation, fetched from the shared factory under
 * "kFirestore" the first time getInstance or kFirestore is called, then cached in a volatile field
 * behind a double-checked lock.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCFirestoreManagerImplementation;

public class CanaryCoreFirestoreManager {
    private static volatile CCFirestoreManagerImplementation mFirestoreManager = null;

    public static CCFirestoreManagerImplementation getInstance() {
        if (mFirestoreManager == null) {
            synchronized (CCFirestoreManagerImplementation.class) {
                if (mFirestoreManager == null) {
                    mFirestoreManager = (CCFirestoreManagerImplementation) CCFactoryManager.kFactory().getInstance("kFirestore");
                }
            }
        }

        return mFirestoreManager;
    }

    public static CCFirestoreManagerImplementation kFirestore() {
        return getInstance();
    }
}
