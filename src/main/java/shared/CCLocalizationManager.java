package shared;

import resource.LocalStrings;

import shared.impls.CCLocalizationManagerImplementation;

// CCLocalizationManager gives access to the platform's translations
public class CCLocalizationManager {
    static volatile CCLocalizationManagerImplementation mLocalizationManager;

    /**
     * Resolved once from the factory under "kLocale". Throws through kFactory if no factory has
     * been set yet.
     */
    private static CCLocalizationManagerImplementation getInstance() {
        if (mLocalizationManager == null) {
            synchronized (CCLocalizationManagerImplementation.class) {
                if (mLocalizationManager == null) {
                    // mLocalizationManager is created by the platform's factory
                    mLocalizationManager =
                            (CCLocalizationManagerImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kLocale");
                }
            }
        }

        return mLocalizationManager;
    }

    public static CCLocalizationManagerImplementation kLocale() {
        return getInstance();
    }

    /**
     * Text of a platform string id, e.g. an Android resource id.
     */
    public static String STR(Object id) {
        return kLocale().STR(id);
    }

    /**
     * Text of a named string, looked up through the platform's id for that name.
     */
    public static String STR(LocalStrings string) {
        return STR(CCResourceManager.kResources().getIdForSTR(string));
    }
}
