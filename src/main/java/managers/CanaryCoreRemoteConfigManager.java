/*
 * Lazily fetches one remote-config implementation from the factory under the "kRemotes" key,
 * publishing it through a volatile field with double-checked locking; kRemotes is the public
 * accessor.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CanaryCoreRemoteConfigManagerImplementation;

public class CanaryCoreRemoteConfigManager {
    private static volatile CanaryCoreRemoteConfigManagerImplementation mRemote;

    private static CanaryCoreRemoteConfigManagerImplementation getInstance() {
        if (mRemote == null) {
            synchronized (CanaryCoreRemoteConfigManagerImplementation.class) {
                if (mRemote == null) {
                    // The cast throws ClassCastException if the factory returns another type for
                    // this key.
                    mRemote = (CanaryCoreRemoteConfigManagerImplementation) CCFactoryManager.kFactory().getInstance("kRemotes");
                }
            }
        }

        return mRemote;
    }

    public static CanaryCoreRemoteConfigManagerImplementation kRemotes() {
        return getInstance();
    }
}
