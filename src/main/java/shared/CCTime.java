package shared;

import shared.impls.CCTimeImplementation;

// CCTime gives access to the platform's clock
public class CCTime {
    static volatile CCTimeImplementation mTime;

    /**
     * Wall-clock milliseconds at the moment this class was first used, which happens while the
     * app starts up.
     */
    private static final long appStartTime = System.currentTimeMillis();

    /**
     * Resolved once from the factory under "kTime". Throws through kFactory if no factory has been
     * set yet.
     */
    private static CCTimeImplementation getInstance() {
        if (mTime == null) {
            synchronized (CCTimeImplementation.class) {
                if (mTime == null) {
                    // mTime is created by the platform's factory
                    mTime =
                            (CCTimeImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kTime");
                }
            }
        }

        return mTime;
    }

    /**
     * Current time in seconds since the epoch, with a fraction.
     */
    public static double kSystemTime() {
        return getInstance().getTime();
    }

    /**
     * Milliseconds since the epoch at app start.
     */
    public static long getAppStartTime() {
        return appStartTime;
    }
}
