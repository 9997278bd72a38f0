/*
 * Lazily fetches the authentication implementation from CCFactoryManager under "kAuth" and caches
 * it; kFactory throws if no factory was set before the first kAuth call.
 */
package shared;

import shared.impls.CCAuthManagerImplementation;

// CCAuthManager gives access to the platform's authentication manager
public class CCAuthManager {
    static volatile CCAuthManagerImplementation mAuthManager;

    private static CCAuthManagerImplementation getInstance() {
        if (mAuthManager == null) {
            // Locking on the implementation class with a second null check keeps concurrent first
            // calls from fetching twice.
            synchronized (CCAuthManagerImplementation.class) {
                if (mAuthManager == null) {
                    // mAuthManager is created by the platform's factory
                    mAuthManager =
                            (CCAuthManagerImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kAuth");
                }
            }
        }

        return mAuthManager;
    }

    public static CCAuthManagerImplementation kAuth() {
        return getInstance();
    }
}
