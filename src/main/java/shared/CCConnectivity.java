/*
 * Lazily fetches the connectivity implementation from CCFactoryManager under "kConnectivity" and
 * caches it in a volatile field, so later kConnectivity calls return the same object without
 * locking.
 */
package shared;

import shared.impls.CCConnectivityManagerImplementation;

// CCConnectivity gives access to the platform's connectivity manager
public class CCConnectivity {
    static volatile CCConnectivityManagerImplementation mConnectivityManager;

    private static CCConnectivityManagerImplementation getInstance() {
        if (mConnectivityManager == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // fetching an instance.
            synchronized (CCConnectivityManagerImplementation.class) {
                if (mConnectivityManager == null) {
                    // mConnectivityManager is created by the platform's factory
                    mConnectivityManager =
                            (CCConnectivityManagerImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kConnectivity");
                }
            }
        }

        return mConnectivityManager;
    }

    public static CCConnectivityManagerImplementation kConnectivity() {
        return getInstance();
    }
}
