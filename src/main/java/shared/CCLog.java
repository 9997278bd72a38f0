/*
 * Routes every log call to one logger object, which the platform's factory creates on first use
 * under the name "kLog". Each static method passes its tag, message and throwable unchanged to the
 * method of the same name on that logger and returns that method's int. The first call must come
 * after a factory has been set, because the lookup goes through kFactory.
 */
package shared;

import shared.impls.CCLoggerImplementation;

// CCLog gives access to the platform's logger
public class CCLog {
    static volatile CCLoggerImplementation mLogger;

    /**
     * Resolved once from the factory under "kLog". Throws through kFactory if no factory has been
     * set yet.
     */
    private static CCLoggerImplementation getInstance() {
        if (mLogger == null) {
            synchronized (CCLoggerImplementation.class) {
                // This is a double check. The outer test skips the lock once the logger exists,
                // and this inner test stops a thread that waited on the lock from asking the
                // factory a second time. The field is volatile, so readers outside the lock see
                // the finished object.
                if (mLogger == null) {
                    // mLogger is created by the platform's factory
                    mLogger =
                            (CCLoggerImplementation) CCFactoryManager
                                    .kFactory()
                                    .getInstance("kLog");
                }
            }
        }

        return mLogger;
    }

    public static int d(String tag, String msg) {
        return getInstance().d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return getInstance().d(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return getInstance().e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return getInstance().e(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return getInstance().i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return getInstance().i(tag, msg, tr);
    }

    public static int v(String tag, String msg) {
        return getInstance().v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return getInstance().v(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return getInstance().w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return getInstance().w(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        return getInstance().w(tag, tr);
    }
}
