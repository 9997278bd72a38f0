/*
 * Lazily resolves one shared Firebase manager from the factory under the key "kFirebase", casts it
 * and hands it out through kFirebase().
 */
package managers.firebase;

import shared.CCFactoryManager;
import shared.impls.CCFirebaseManagerImplementation;

public class CanaryCoreFirebaseManager {

    /**
     * Volatile, so that a fully built instance becomes visible to threads that skip the lock.
     */
    private static volatile CCFirebaseManagerImplementation mFirebaseManager = null;

    private static CCFirebaseManagerImplementation getInstance() {
        if (mFirebaseManager == null) {           // Single Checked
            synchronized (CCFirebaseManagerImplementation.class) {
                if (mFirebaseManager == null) { // Double checked
                    mFirebaseManager = (CCFirebaseManagerImplementation) CCFactoryManager.kFactory().getInstance("kFirebase");
                }
            }
        }
        return mFirebaseManager;
    }

    public static CCFirebaseManagerImplementation kFirebase() {
        return getInstance();
    }

}
