package shared;

import shared.impls.CCSharedPreferenceImplementation;

// CCSharedPreference gives access to the platform's app-group preferences
public class CCSharedPreference {
    /**
     * Name of the app-group preference store, the one the messaging service reads too.
     */
    public static final String kAppGroup = "group.ios.canary";

    static volatile CCSharedPreferenceImplementation mAppGroupDefaults;

    /**
     * Opened once through the platform's preference factory under "SharedPref". Throws through
     * kFactory if no factory has been set yet.
     */
    public static CCSharedPreferenceImplementation appGroupDefaults() {
        if (mAppGroupDefaults == null) {
            synchronized (CCSharedPreferenceImplementation.class) {
                if (mAppGroupDefaults == null) {
                    mAppGroupDefaults = ((CCSharedPreferenceImplementation) CCFactoryManager
                            .kFactory()
                            .getInstance("SharedPref"))
                            .createSharedPreference(kAppGroup);
                }
            }
        }

        return mAppGroupDefaults;
    }
}
