package shared;

import shared.impls.CCProcessSafeSharedPreferenceImplementation;

// CCProcessSafeSharedPreference gives access to the platform's preferences shared between processes
public class CCProcessSafeSharedPreference {
    static volatile CCProcessSafeSharedPreferenceImplementation mAppProcessSafeDefaults;

    /**
     * Opened once through the platform's preference factory under "SafeSharedPref". Throws
     * through kFactory if no factory has been set yet.
     */
    public static CCProcessSafeSharedPreferenceImplementation appProcessSafeDefaults() {
        if (mAppProcessSafeDefaults == null) {
            synchronized (CCProcessSafeSharedPreferenceImplementation.class) {
                if (mAppProcessSafeDefaults == null) {
                    mAppProcessSafeDefaults = ((CCProcessSafeSharedPreferenceImplementation) CCFactoryManager
                            .kFactory()
                            .getInstance("SafeSharedPref"))
                            .createSharedPreference(CCSharedPreference.kAppGroup);
                }
            }
        }

        return mAppProcessSafeDefaults;
    }
}
