/*
 * Lazily fetches the theme manager from the factory under the key "kTheme" and caches it in a
 * volatile field. getInstance() is public here, so callers may use it or kTheme(); both return the
 * same cached object.
 */
package managers;

import shared.CCFactoryManager;
import shared.impls.CCThemeManagerImplementation;

public class CanaryCoreThemeManager {

    // Singleton
    private static volatile CCThemeManagerImplementation mThemeManager;

    public static CCThemeManagerImplementation getInstance() {
        // Only allow one instance of CCThemeManagerImplementation to be created
        if (mThemeManager == null) { // check 1
            synchronized (CCThemeManagerImplementation.class) {
                if (mThemeManager == null) // check 2
                    mThemeManager = (CCThemeManagerImplementation) CCFactoryManager.kFactory().
                            getInstance("kTheme");
            }
        }
        return mThemeManager;
    }

    public static CCThemeManagerImplementation kTheme() {
        return getInstance();
    }

}
