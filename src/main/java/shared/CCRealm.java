package shared;

import shared.impls.CCRealmImplementation;

// CCRealm gives access to the platform's database of mail objects
public class CCRealm {
    static volatile CCRealmImplementation mRealm;

    /**
     * Resolved once from the factory under "kRealm". Throws through kFactory if no factory has
     * been set yet.
     */
    private static CCRealmImplementation getInstance() {
        if (mRealm == null) {
            synchronized (CCRealmImplementation.class) {
                if (mRealm == null) {
                    // mRealm is created by the platform's factory
                    mRealm =
                            (CCRealmImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kRealm");
                }
            }
        }

        return mRealm;
    }

    public static CCRealmImplementation kRealm() {
        return getInstance();
    }
}
