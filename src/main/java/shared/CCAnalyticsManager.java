/*
 * Lazily fetches the analytics implementation from CCFactoryManager under the key "kAnalytics" and
 * caches it in a volatile static field, so setFactory must run before the first kAnalytics call.
 */
package shared;

import shared.impls.CCAnalyticsManagerImplementation;

// CCAnalyticsManager gives access to the platform's analytics manager
public class CCAnalyticsManager {
    static volatile CCAnalyticsManagerImplementation mAnalyticsManager;

    private static CCAnalyticsManagerImplementation getInstance() {
        // Checked again inside the lock so two racing first callers fetch the factory instance
        // only once.
        if (mAnalyticsManager == null) {
            synchronized (CCAnalyticsManagerImplementation.class) {
                if (mAnalyticsManager == null) {
                    // mAnalyticsManager is created by the platform's factory
                    mAnalyticsManager =
                        (CCAnalyticsManagerImplementation) CCFactoryManager
                            .kFactory()
                            .getInstance("kAnalytics");
                }
            }
        }

        return mAnalyticsManager;
    }

    public static CCAnalyticsManagerImplementation kAnalytics() {
        return getInstance();
    }
}
